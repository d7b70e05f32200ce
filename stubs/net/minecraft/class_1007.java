// Stand-in for Minecraft's PlayerEntityRenderer (intermediary class_1007): decides whether a player's label shows, fills its
// render state, and submits the line under the name and the display name as labels; the mod's mixin handlers run where
// the real mixins would weave them.
package net.minecraft;

import org.spongepowered.asm.mixin.Mixins;

public class class_1007 {
    public boolean method_74935(class_11890 entity, double squaredDistance) {
        return Mixins.modifyReturnValue(this, "method_74935", entity != class_310.method_1551().field_1724, entity, squaredDistance);
    }

    public void method_62604(class_11890 entity, class_10055 state, float tickProgress) {
        state.field_53528 = entity.method_5628();
        // A fixed label height, unlike Minecraft, which takes it from the entity's name-tag
        // attachment.
        state.field_53338 = new class_243(0.0, 2.3, 0.0);
        state.field_53337 = method_74935(entity, state.field_53332) ? entity.method_5476() : null;
        state.field_53525 = state.field_53337 != null && entity instanceof class_1657 player ? player.belowName : null;
        Mixins.inject(this, "method_62604", "TAIL", entity, state, tickProgress);
    }

    public void method_4213(class_10055 state, class_4587 matrices, class_11659 queue, class_12075 cameraState) {
        Mixins.inject(this, "method_4213", "HEAD", state, matrices, queue, cameraState);
        if (state.field_53337 != null) {
            matrices.method_22903();
            if (state.field_53525 != null) {
                submitLabel(state, matrices, queue, cameraState, state.field_53525);
            }
            submitLabel(state, matrices, queue, cameraState, state.field_53337);
            matrices.method_22909();
        }
        Mixins.inject(this, "method_4213", "TAIL", state, matrices, queue, cameraState);
    }

    private void submitLabel(class_10055 state, class_4587 matrices, class_11659 queue, class_12075 cameraState, class_2561 label) {
        queue.method_73482(matrices, state.field_53338, 0, Mixins.modifyArg(this, "method_4213", 3, label),
                !state.field_53334, state.field_61820, state.field_53332, cameraState);
    }
}
