// Stand-in for Minecraft's DrawContext (intermediary class_332): it records the text drawn, in order; fills draw nothing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    private final List<String> drawn = new ArrayList<>();

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        this.drawn.add(text.getString());
    }

    public void method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        this.drawn.add(text.getString());
    }

    public List<String> drawn() {
        return this.drawn;
    }
}
