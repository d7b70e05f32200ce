// Stand-in for Minecraft's KeyBinding (intermediary class_304): each press of its key is counted until the mod reads it.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_304 {
    private static final Map<Integer, class_304> KEY_TO_BINDINGS = new HashMap<>();
    private int timesPressed;

    /**
     * The translation key, input type and category are dropped in this stub, whereas Minecraft's
     * binding stores them.
     */
    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        KEY_TO_BINDINGS.put(code, this);
    }

    public static void method_1420(int code) {
        class_304 binding = KEY_TO_BINDINGS.get(code);
        if (binding != null) {
            binding.timesPressed++;
        }
    }

    public boolean method_1436() {
        if (this.timesPressed == 0) {
            return false;
        }
        this.timesPressed--;
        return true;
    }

    public record class_11900(class_2960 id) {
        public static class_11900 method_74698(class_2960 id) {
            return new class_11900(id);
        }
    }
}
