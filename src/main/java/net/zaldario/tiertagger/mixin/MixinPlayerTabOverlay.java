/*
 * Changes the tab-list name returned by method_1918 for an entry when the mod and its player-list
 * option are enabled. A null original is replaced with a tag built from the profile name, or stays
 * null if none can be built. A non-null original gets a tier suffix appended, or is returned
 * unchanged when no suffix applies. With debug logging on, it also logs the server, the resolved
 * mode, the icon glyph, the base tier and the final text.
 */
package net.zaldario.tiertagger.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_355;
import net.minecraft.class_640;
import net.zaldario.tiertagger.TierCache;
import net.zaldario.tiertagger.TierTagger;
import net.zaldario.tiertagger.config.TierTaggerConfig;
import net.zaldario.tiertagger.model.MaceSubmode;
import net.zaldario.tiertagger.model.MaceTier;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_355.class)
public class MixinPlayerTabOverlay {
    @ModifyReturnValue(method = "method_1918", at = @At("RETURN"))
    public @Nullable class_2561 appendTier(@Nullable class_2561 original, class_640 entry) {
        TierTaggerConfig config = TierTagger.getManager().getConfig();
        // An entry with no profile from method_2966 has no name to look up, so it is left
        // unchanged.
        if (!config.isEnabled() || !config.isPlayerList() || entry == null || entry.method_2966() == null) {
            return original;
        }

        String profileName = entry.method_2966().name();
        String displayName = original == null ? "" : original.getString();
        // The display name passed here is the original's string, or empty when the original is
        // null.
        class_2561 replacement = original == null
                ? TierTagger.formatTablistPlayerTag(profileName, profileName, displayName).orElse(null)
                : TierTagger.appendNametagTierSuffix(original, profileName, displayName).orElse(original);
        if (config.isDebugLogging()) {
            class_310 client = class_310.method_1551();
            String serverAddress = client.method_1558() == null ? "singleplayer/local" : client.method_1558().field_3761;
            // Each of the three log values repeats the cache lookup on its own and falls back to
            // "none" or an empty string when any step is empty.
            String mode = TierCache.findPlayer(profileName)
                    .flatMap(player -> player.modeForDisplay(config.getSubmode()))
                    .map(MaceSubmode::title)
                    .orElse("none");
            String icon = TierCache.findPlayer(profileName)
                    .flatMap(player -> player.modeForDisplay(config.getSubmode()))
                    .map(MaceSubmode::iconGlyph)
                    .orElse("");
            String tier = TierCache.findPlayer(profileName)
                    .flatMap(player -> player.tierForDisplay(config.getSubmode()))
                    .map(MaceTier::baseTier)
                    .orElse("none");
            TierTagger.getLogger().info("Mace Submodes tablist: server={}, ign={}, normalized={}, tier={}, mode={}, icon='{}', final='{}'",
                    serverAddress, profileName, TierCache.normalizeForLookup(profileName), tier, mode, icon,
                    replacement == null ? "" : replacement.getString());
        }
        return replacement;
    }
}
