// Stand-in for Minecraft's Screen (intermediary class_437): its widgets init, render and take clicks; the focused one takes typing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 implements class_364, class_4068 {
    protected final class_2561 field_22785;
    public int field_22789;
    public int field_22790;
    protected class_310 field_22787;
    protected class_327 field_22793;
    private final List<class_364> children = new ArrayList<>();
    private class_364 focused;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public class_2561 method_25440() {
        return this.field_22785;
    }

    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_41843();
    }

    protected void method_25426() {
    }

    protected void method_41843() {
        this.children.clear();
        this.focused = null;
        method_25426();
    }

    public void method_25393() {
    }

    public void method_25419() {
        this.field_22787.method_1507(null);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_364 child : this.children) {
            if (child instanceof class_4068 drawable) {
                drawable.method_25394(context, mouseX, mouseY, delta);
            }
        }
    }

    protected <T extends class_364 & class_4068> T method_37063(T child) {
        this.children.add(child);
        return child;
    }

    protected void method_48265(class_364 element) {
        this.focused = element;
    }

    public class_364 method_25399() {
        return this.focused;
    }

    public List<class_364> method_25396() {
        return this.children;
    }

    /**
     * Only clicks reach the widgets here; scrolling, dragging and releasing fall to the interface
     * defaults and return false unless a subclass overrides them, whereas Minecraft's Screen
     * passes them on to its children.
     */
    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_364 child : List.copyOf(this.children)) {
            if (child.method_25402(click, doubled)) {
                // a click that rebuilt the screen leaves the focus that its init set
                if (this.children.contains(child)) {
                    this.focused = child;
                }
                return true;
            }
        }
        return false;
    }
}
