// Stand-in for Minecraft's ClickableWidget (intermediary class_339): a box with a message that takes clicks inside it while active.
package net.minecraft;

public abstract class class_339 implements class_364, class_4068 {
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private class_2561 message;
    public boolean field_22763 = true;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int method_46426() {
        return this.x;
    }

    public int method_46427() {
        return this.y;
    }

    public int method_25368() {
        return this.width;
    }

    public int method_25364() {
        return this.height;
    }

    public class_2561 method_25369() {
        return this.message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    /**
     * Unlike Minecraft's widget, this checks neither visibility nor the mouse button and plays no
     * click sound; any click inside an active box counts.
     */
    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        if (!this.field_22763 || click.comp_4798() < this.x || click.comp_4798() >= this.x + this.width
                || click.comp_4799() < this.y || click.comp_4799() >= this.y + this.height) {
            return false;
        }
        method_25348(click);
        return true;
    }

    protected void method_25348(class_11909 click) {
    }
}
