// Stand-in for Minecraft's Style (intermediary class_2583): colour, bold and italic, each unset until given.
package net.minecraft;

public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null, null);

    /**
     * The colour is a bare RGB integer here, where Minecraft's Style keeps a TextColor object.
     */
    private final Integer color;
    private final Boolean bold;
    private final Boolean italic;

    private class_2583(Integer color, Boolean bold, Boolean italic) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
    }

    public class_2583 method_10977(class_124 formatting) {
        return new class_2583(formatting.color, this.bold, this.italic);
    }

    public class_2583 method_36139(int rgb) {
        return new class_2583(rgb, this.bold, this.italic);
    }

    public class_2583 method_10982(Boolean bold) {
        return new class_2583(this.color, bold, this.italic);
    }

    public class_2583 method_10978(Boolean italic) {
        return new class_2583(this.color, this.bold, italic);
    }

    public class_2583 withParent(class_2583 parent) {
        return new class_2583(this.color != null ? this.color : parent.color,
                this.bold != null ? this.bold : parent.bold,
                this.italic != null ? this.italic : parent.italic);
    }
}
