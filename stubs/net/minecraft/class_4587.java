// Stand-in for Minecraft's MatrixStack (intermediary class_4587): it only checks that pushes and pops pair up.
package net.minecraft;

public class class_4587 {
    private int depth;

    public void method_22903() {
        this.depth++;
    }

    public void method_22909() {
        if (this.depth == 0) {
            throw new IllegalStateException("MatrixStack popped more than pushed");
        }
        this.depth--;
    }
}
