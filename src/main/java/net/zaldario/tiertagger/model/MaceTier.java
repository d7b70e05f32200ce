/*
 * Parses raw tier text such as "LT2 (PEAK HT3)" into a display string, a base tier, an optional
 * peak tier and a retired flag, and ranks tiers through comparableTier. asComponent renders the
 * base tier in its configured color and can append the peak tier. Colors come from TierColors.
 */
package net.zaldario.tiertagger.model;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2561;
import net.minecraft.class_5250;

public record MaceTier(String display, String baseTier, String peakTier, boolean retired) {
    private static final Pattern BASE_TIER = Pattern.compile("(HT[1-5]|LT[1-5])", Pattern.CASE_INSENSITIVE);
    /**
     * The whole string must end in a parenthesised PEAK tier, and the text before that becomes the
     * display part.
     */
    private static final Pattern PEAK_TIER = Pattern.compile("^(.*?)\\s*\\(\\s*PEAK\\s+(HT[1-5]|LT[1-5])\\s*\\)$", Pattern.CASE_INSENSITIVE);

    public static Optional<MaceTier> parse(String raw) {
        if (raw == null || raw.isBlank()) return Optional.empty();
        // Uppercasing first lets both patterns and the retired checks work on a single letter
        // case.
        String normalized = raw.trim().toUpperCase(Locale.ROOT);
        String display = normalized;
        String peak = null;

        Matcher peakMatcher = PEAK_TIER.matcher(normalized);
        // "LT2 (PEAK HT3)" gives display "LT2" and peak "HT3". Without the suffix, display is the
        // whole text and peak stays null.
        if (peakMatcher.matches()) {
            display = peakMatcher.group(1).trim();
            peak = peakMatcher.group(2).toUpperCase(Locale.ROOT);
        }

        Matcher baseMatcher = BASE_TIER.matcher(display);
        // find is used instead of matches, so a prefixed form like "RHT3" still yields base HT3.
        // Text with no HT or LT tier is rejected.
        if (!baseMatcher.find()) return Optional.empty();

        String base = baseMatcher.group(1).toUpperCase(Locale.ROOT);
        String compactDisplay = display.replaceAll("[^A-Z0-9]", "");
        // Punctuation is removed first, so "R-HT3" and "R HT3" both compact to "RHT3" and count as
        // retired.
        boolean retired = compactDisplay.startsWith("RHT")
                || compactDisplay.startsWith("RLT")
                || display.contains("RET")
                || display.contains("RETIRED");

        return Optional.of(new MaceTier(display, base, peak, retired));
    }

    public int comparableTier() {
        // Base tiers from parse are always three characters, so index 2 is the digit. HT3 scores 6
        // and LT3 scores 7, which keeps each HT tier ahead of the LT tier with the same number.
        int tier = Character.digit(baseTier.charAt(2), 10);
        int pos = baseTier.startsWith("HT") ? 0 : 1; // i.e. LT
        return tier * 2 + pos;
    }

    public class_5250 asComponent(boolean showPeak) {
        class_5250 component = class_2561.method_43470(retired ? "R" + baseTier : baseTier)
                .method_27694(style -> style.method_36139(TierColors.colorFor(baseTier, retired)));

        // The peak is shown only when it differs from the base, so "HT3 (PEAK HT3)" prints just
        // HT3.
        if (showPeak && peakTier != null && !peakTier.equals(baseTier)) {
            component.method_10852(class_2561.method_43470(" peak ").method_27694(style -> style.method_36139(0x8F98A8)))
                    .method_10852(class_2561.method_43470(peakTier).method_27694(style -> style.method_36139(TierColors.colorFor(peakTier, false))));
        }

        return component;
    }
}
