// Stand-in for Fabric API's KeyBindingHelper: the stand-in game has no controls screen to list the binding in, and the
// binding takes its key presses from the moment it is made.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    private KeyBindingHelper() {
    }

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        return keyBinding;
    }
}
