// Stand-in for Minecraft's PlayerListHud (intermediary class_355): a tab list entry's name, through the mod's mixin handler.
package net.minecraft;

import org.spongepowered.asm.mixin.Mixins;

public class class_355 {
    public class_2561 method_1918(class_640 entry) {
        return Mixins.modifyReturnValue(this, "method_1918", class_2561.method_43470(entry.method_2966().name()), entry);
    }
}
