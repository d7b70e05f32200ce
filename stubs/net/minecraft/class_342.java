// Stand-in for Minecraft's TextFieldWidget (intermediary class_342): text up to a maximum length, typed at its end.
package net.minecraft;

public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
        super(x, y, width, height, text);
    }

    public void method_1852(String text) {
        this.text = text.length() > this.maxLength ? text.substring(0, this.maxLength) : text;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        method_1852(this.text);
    }

    public String method_1882() {
        return this.text;
    }

    /**
     * Characters are not filtered and no change listener runs, unlike Minecraft's text field.
     */
    public void method_1867(String text) {
        method_1852(this.text + text);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_27535(null, class_2561.method_43470("> " + this.text + "_"), method_46426(), method_46427(), 0xE0E0E0);
    }
}
