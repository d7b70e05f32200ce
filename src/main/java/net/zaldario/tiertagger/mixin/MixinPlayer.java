/*
 * Changes the value returned by method_5476 on class_1657 into a tier-formatted name. This happens
 * only when the mod is enabled and at least one nametag display option is on, and otherwise the
 * original is returned unchanged.
 */
package net.zaldario.tiertagger.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.zaldario.tiertagger.TierTagger;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_1657.class)
public class MixinPlayer {
    @ModifyReturnValue(method = "method_5476", at = @At("RETURN"))
    public class_2561 prependTier(class_2561 original) {
        if (!TierTagger.getManager().getConfig().isEnabled()
                || !(TierTagger.getManager().getConfig().isShowTierBesideNametag()
                || TierTagger.getManager().getConfig().isShowTiersAboveNametags())) {
            return original;
        }

        class_1657 self = (class_1657) (Object) this;
        String profileName = self.method_7334().name();
        // Four candidate names go in this order: profile name, method_5820, then the strings of
        // method_5477 and of the original, with null turned into an empty string. The original
        // component is also passed so it can be reused.
        return TierTagger.formatNametag(new String[]{
                profileName,
                self.method_5820(),
                self.method_5477() == null ? "" : self.method_5477().getString(),
                original == null ? "" : original.getString()
        }, original);
    }
}
