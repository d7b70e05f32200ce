/*
 * Picks a text color for a tier from the mod's config; every retired tier uses the one retired
 * color.
 */
package net.zaldario.tiertagger.model;

import net.zaldario.tiertagger.TierTagger;

public final class TierColors {
    public static int colorFor(String tier, boolean retired) {
        if (retired) return TierTagger.getManager().getConfig().getRetiredColor();
        return TierTagger.getManager().getConfig().getTierColors().getOrDefault(tier, 0xD3D3D3);
    }

    private TierColors() {
    }
}
