/*
 * Builds tier labels for players from TierCache and the current config, and attaches them to names
 * for the player list, nametags, plain text and a search GUI summary. onInitialize must run first:
 * it sets the static ConfigStore, version and cache path that the formatting methods read, then
 * calls TierCache.init. Most lookup methods walk an array of candidate names in order and return
 * the first player in TierCache with a display tier for the configured submode. Two regexes detect
 * and remove existing tier markers so a label is not added twice.
 */
package net.zaldario.tiertagger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.llamalad7.mixinextras.lib.semver.Version;

import java.io.InputStream;
import java.net.http.HttpClient;
import java.nio.file.Path;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_5250;
import net.zaldario.tiertagger.config.ConfigStore;
import net.zaldario.tiertagger.config.TierTaggerConfig;
import net.zaldario.tiertagger.model.MacePlayer;
import net.zaldario.tiertagger.model.MaceSubmode;
import net.zaldario.tiertagger.model.MaceTier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TierTagger {
    public static final String MOD_ID = "macesubmodestiertagger";
    public static final String DISPLAY_NAME = "Submodes Tier Tagger";
    public static final Gson GSON = new GsonBuilder().create();

    /**
     * Null until onInitialize runs, so any method that calls manager.getConfig() before then
     * throws NullPointerException.
     */
    @Getter
    private static ConfigStore manager;
    @Getter
    private static final Logger logger = LoggerFactory.getLogger(TierTagger.class);
    /**
     * Built with Redirect.ALWAYS, so it follows every redirect a server returns.
     */
    @Getter
    private static final HttpClient client = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.ALWAYS)
            .build();
    @Getter
    private static Version currentVersion;
    /**
     * Set by onInitialize to a CSV file beside the config file in the same directory.
     */
    @Getter
    private static Path tierCachePath;

    /**
     * Matches HT1–HT5 or LT1–LT5, each with an optional R prefix, or Unranked, in any case and
     * with optional square brackets; "Player1 [ht3]" and "RLT2" match, "HT6" does not.
     */
    private static final Pattern TIER_MARKER = Pattern.compile("(?:\\[)?\\b(?:R?HT[1-5]|R?LT[1-5]|Unranked)\\b(?:])?", Pattern.CASE_INSENSITIVE);
    private static final Pattern CUSTOM_TIER_MARKER = Pattern.compile("(?i)[\\uEA01-\\uEA16]?\\s*(?:\\[)?\\b(?:R?HT[1-5]|R?LT[1-5]|Unranked)\\b(?:])?");

    /**
     * Sets the config path, cache path and version first, logs the icon resource checks, and calls
     * TierCache.init last, after tierCachePath has been assigned.
     */
    public static void onInitialize(Version currentVer, Path configDir) {
        currentVersion = currentVer;
        manager = new ConfigStore(configDir.resolve(MOD_ID + ".json"));
        tierCachePath = configDir.resolve(MOD_ID + "-tier-cache.csv");
        logIconResources();
        TierCache.init();
    }

    public static class_2960 id(String path) {
        return class_2960.method_60655(MOD_ID, path);
    }

    /**
     * Returns text unchanged when the player-list option is off. With null text it builds a fresh
     * tag from playerName and may return null if no tier is found; otherwise it looks up both
     * playerName and the text's string and falls back to the original text.
     */
    public static class_2561 appendTier(String playerName, class_2561 text) {
        if (!manager.getConfig().isPlayerList())
            return text;

        return text == null
                ? formatTablistPlayerTag(playerName, playerName).orElse(null)
                : appendNametagTierSuffix(text, playerName, text.getString()).orElse(text);
    }

    public static Optional<class_2561> formatTablistPlayerTag(String profileName, String... lookupNames) {
        if (!manager.getConfig().isPlayerList())
            return Optional.empty();

        // Prefers a non-blank profileName, else the first non-blank lookup name with formatting
        // stripped and trimmed; firstUsableName returns "" rather than null, so the isBlank check
        // cannot throw.
        String displayName = profileName != null && !profileName.isBlank() ? profileName : firstUsableName(lookupNames);
        if (displayName.isBlank()) return Optional.empty();

        return nametagTierSuffix(lookupNames)
                .map(suffix -> class_2561.method_43470(displayName).method_10852(suffix));
    }

    /**
     * Unlike the tab-list version this ignores the player-list option and adds no icon: display
     * name, then " | ", then the plain tier text.
     */
    public static Optional<class_2561> formatPlainPlayerTag(String profileName, String[] lookupNames) {
        String displayName = profileName != null && !profileName.isBlank() ? profileName : firstUsableName(lookupNames);
        if (displayName.isBlank())
            return Optional.empty();

        return plainTierText(lookupNames)
                .map(tier -> class_2561.method_43470(displayName)
                        .method_10852(class_2561.method_43470(" | "))
                        .method_10852(tier));
    }

    public static Optional<class_2561> formatNametagPlayerTag(String profileName, String... lookupNames) {
        String displayName = profileName != null && !profileName.isBlank() ? profileName : firstUsableName(lookupNames);
        if (displayName.isBlank())
            return Optional.empty();

        // The name gets the same class_124.field_1068 style lambda that the " | " separators use.
        class_5250 nameText = class_2561.method_43470(displayName)
                .method_27694(s -> s.method_10977(class_124.field_1068).method_10982(false).method_10978(false));

        // With the left-position option the prefix form (icon, tier, " | ") goes before the name;
        // otherwise the suffix form goes after it. Both are empty when no lookup name has a tier.
        if (manager.getConfig().isTierPositionLeft())
            return nametagTierPrefix(lookupNames)
                    .map(prefix -> class_2561.method_43473().method_10852(prefix).method_10852(nameText));

        return nametagTierSuffix(lookupNames)
                .map(nameText::method_10852);
    }

    public static Optional<class_2561> appendNametagTierSuffix(class_2561 original, String... lookupNames) {
        if (original == null)
            return Optional.empty();

        return nametagTierSuffix(lookupNames)
                .map(suffix -> {
                    // A marker already in the original is cut off, together with everything after
                    // it, before the new suffix is chained on, so the tier is replaced rather than
                    // shown twice.
                    class_2561 cleaned = hasTierMarker(original) ? stripTierMarkers(original) : original;
                    return cleaned.method_27661().method_10852(suffix);
                });
    }

    /**
     * Result order is " | ", then an optional icon plus a space, then tier.baseTier() carrying the
     * style of tier.asComponent(false). The first name with a tier wins; an empty array gives
     * empty, and a null array throws in the for-each.
     */
    public static Optional<class_2561> nametagTierSuffix(String[] playerNames) {
        MaceSubmode selectedMode = manager.getConfig().getSubmode();

        for (String playerName : playerNames) {
            Optional<class_2561> suffix = TierCache.findPlayer(playerName)
                    .flatMap(player -> player.tierForDisplay(selectedMode)
                    .map(tier -> {
                        class_5250 text = class_2561.method_43470(" | ")
                                .method_27694(s -> s.method_10977(class_124.field_1068).method_10982(false).method_10978(false));

                        // The icon is chained onto text inside ifPresent before the return line
                        // adds the tier, so it sits between separator and tier; it is skipped when
                        // the icon option is off or modeForDisplay yields no non-blank glyph.
                        if (manager.getConfig().isShowGamemodeIcons()) {
                            player.modeForDisplay(selectedMode)
                                    .map(MaceSubmode::iconGlyph)
                                    .filter(icon -> !icon.isBlank())
                                    .ifPresent(icon -> text.method_10852(class_2561.method_43470(icon)
                                            .method_27694(s -> s.method_10977(class_124.field_1068).method_10982(false).method_10978(false)))
                                    .method_10852(class_2561.method_43470(" ")));
                        }

                        return text.method_10852(class_2561.method_43470(tier.baseTier())
                                .method_10862(tier.asComponent(false).method_10866()));
                    }));
            if (suffix.isPresent())
                return suffix;
        }

        return Optional.empty();
    }

    /**
     * Mirror of nametagTierSuffix: optional icon, then the tier, then a trailing " | " separator.
     */
    public static Optional<class_2561> nametagTierPrefix(String[] playerNames) {
        MaceSubmode selectedMode = manager.getConfig().getSubmode();

        for (String playerName : playerNames) {
            Optional<class_2561> prefix = TierCache.findPlayer(playerName)
                    .flatMap(player -> player.tierForDisplay(selectedMode)
                    .map(tier -> {
                        class_5250 text = class_2561.method_43473();

                        if (manager.getConfig().isShowGamemodeIcons()) {
                            player.modeForDisplay(selectedMode)
                                    .map(MaceSubmode::iconGlyph)
                                    .filter(icon -> !icon.isBlank())
                                    .ifPresent(icon -> text.method_10852(class_2561.method_43470(icon)
                                            .method_27694(s -> s.method_10977(class_124.field_1068).method_10982(false).method_10978(false)))
                                    .method_10852(class_2561.method_43470(" ")));
                        }

                        return text.method_10852(class_2561.method_43470(tier.baseTier())
                                .method_10862(tier.asComponent(false).method_10866()))
                                .method_10852(class_2561.method_43470(" | ")
                                        .method_27694(s -> s.method_10977(class_124.field_1068).method_10982(false).method_10978(false)));
                    }));
            if (prefix.isPresent())
                return prefix;
        }

        return Optional.empty();
    }

    /**
     * Tier text only, with no separator or icon; the first name with a display tier wins.
     */
    public static Optional<class_2561> plainTierText(String... playerNames) {
        MaceSubmode selectedMode = manager.getConfig().getSubmode();

        for (String playerName : playerNames) {
            Optional<class_2561> tierText = TierCache.findPlayer(playerName)
                    .flatMap(player -> player.tierForDisplay(selectedMode))
                    .map(tier -> class_2561.method_43470(tier.baseTier())
                            .method_10862(tier.asComponent(false).method_10866()));
            if (tierText.isPresent())
                return tierText;
        }

        return Optional.empty();
    }

    /**
     * Null array or all null or blank entries give "", which callers treat as no usable name.
     */
    private static String firstUsableName(String[] playerNames) {
        if (playerNames == null)
            return "";

        for (String playerName : playerNames) {
            if (playerName != null && !playerName.isBlank())
                return TierCache.stripMinecraftFormatting(playerName).trim();
        }

        return "";
    }

    public static class_2561 formatNametag(String playerName, class_2561 text) {
        return formatNametag(playerName, text, null);
    }

    public static class_2561 formatNametag(String playerName, class_2561 text, String fallbackName) {
        return formatNametag(new String[]{playerName, fallbackName}, text);
    }

    /**
     * Requires showTiersAboveNametags or showTierBesideNametag to change anything; with neither
     * set the original text comes back even when a tier exists.
     */
    public static class_2561 formatNametag(String[] playerNames, class_2561 text) {
        TierTaggerConfig config = manager.getConfig();

        // Text that already carries a tier marker is left unchanged.
        if (text != null && TIER_MARKER.matcher(text.getString()).find())
            return text;

        // Icons appear here only when both the gamemode-icon and icons-above-nametag options are
        // on.
        Optional<class_2561> tier = bracketTierText(playerNames, false, config.isShowGamemodeIcons() && config.isShowIconsAboveNametags());
        if (tier.isEmpty())
            return text;

        // Above takes precedence over beside: tier, then a "\n" literal, then the original text.
        if (config.isShowTiersAboveNametags())
            return tier.get().method_27661().method_10852(class_2561.method_43470("\n")).method_10852(text);

        if (config.isShowTierBesideNametag())
            return text.method_27661().method_10852(class_2561.method_43470(" ")).method_10852(tier.get());

        return text;
    }

    /**
     * With no display tier this returns empty unless showUnranked is on, in which case it builds
     * an "Unranked" label styled with 0x8F98A8.
     */
    private static Optional<class_5250> tierText(String playerName) {
        TierTaggerConfig config = manager.getConfig();
        Optional<MacePlayer> player = TierCache.findPlayer(playerName);
        Optional<MaceTier> tier = player.flatMap(p -> p.tierForDisplay(config.getSubmode()));

        if (tier.isEmpty() && !config.isShowUnranked())
            return Optional.empty();

        return Optional.of(tier.map(t -> t.asComponent(false))
                .orElseGet(() -> class_2561.method_43470("Unranked").method_27694(s -> s.method_36139(0x8F98A8))));
    }

    public static Optional<class_2561> bracketTierText(String playerName, boolean showPeak) {
        return bracketTierText(playerName, showPeak, false);
    }

    public static Optional<class_2561> bracketTierText(String playerName, boolean showPeak, boolean includeIcon) {
        return bracketTierText(new String[]{playerName}, showPeak, includeIcon);
    }

    /**
     * Result is an optional unstyled icon plus a space, then wrapTier of asComponent(showPeak).
     * The icon needs both includeIcon and the gamemode-icon option.
     */
    public static Optional<class_2561> bracketTierText(String[] playerNames, boolean showPeak, boolean includeIcon) {
        MaceSubmode selectedMode = manager.getConfig().getSubmode();

        for (String playerName : playerNames) {
            Optional<class_2561> tierText = TierCache.findPlayer(playerName)
                    .flatMap(player -> player.tierForDisplay(selectedMode).map(tier -> {
                        class_5250 text = class_2561.method_43473();

                        if (includeIcon && manager.getConfig().isShowGamemodeIcons()) {
                            player.modeForDisplay(selectedMode)
                                    .map(MaceSubmode::iconGlyph)
                                    .filter(icon -> !icon.isBlank())
                                    .ifPresent(icon -> text.method_10852(class_2561.method_43470(icon))
                                            .method_10852(class_2561.method_43470(" ")));
                        }

                        return text.method_10852(wrapTier(tier.asComponent(showPeak)));
                    }));
            if (tierText.isPresent())
                return tierText;
        }

        return Optional.empty();
    }

    public static boolean hasVisibleTier(String[] playerNames) {
        TierTaggerConfig config = manager.getConfig();
        // Uses the same lookup arguments as formatNametag, so it reports whether that call would
        // find a tier; it does not check the above/beside options or an existing marker.
        return bracketTierText(playerNames, false, config.isShowGamemodeIcons() && config.isShowIconsAboveNametags()).isPresent();
    }

    public static boolean hasTierMarker(class_2561 text) {
        return text != null && TIER_MARKER.matcher(text.getString()).find();
    }

    /**
     * Keeps only the characters before the first CUSTOM_TIER_MARKER match and drops everything
     * from there on, keeping each segment's style. Segments "Player1 " and "[HT3]" give keepLength
     * 8: the first is kept whole and consumed reaches 8, so the second is skipped.
     */
    public static class_2561 stripTierMarkers(class_2561 text) {
        if (text == null || !hasTierMarker(text))
            return text;

        String full = text.getString();
        Matcher matcher = CUSTOM_TIER_MARKER.matcher(full);
        if (!matcher.find())
            return text;

        int keepLength = matcher.start();
        class_5250 result = class_2561.method_43473();
        // A one-element array so the visitor lambda can update the count; captured locals must be
        // effectively final.
        int[] consumed = {0};

        text.method_27658((style, value) -> {
            if (consumed[0] >= keepLength)
                return Optional.empty();

            int remaining = keepLength - consumed[0];
            String kept = value.length() <= remaining ? value : value.substring(0, remaining);
            // Kept pieces that are blank are dropped, while inner and trailing spaces of non-blank
            // pieces stay.
            if (!kept.isBlank())
                result.method_10852(class_2561.method_43470(kept).method_10862(style));
            consumed[0] += value.length();
            return Optional.empty();
        }, class_2583.field_24360);

        return result;
    }

    /**
     * Unlike the class_2561 overload this removes every marker wherever it sits, collapses runs of
     * two or more whitespace to one space and trims; "A [HT3] B" becomes "A B", and null or blank
     * input gives "".
     */
    public static String stripTierMarkers(String text) {
        if (text == null || text.isBlank())
            return "";

        return CUSTOM_TIER_MARKER.matcher(text)
                .replaceAll("")
                .replaceAll("\\s{2,}", " ")
                .trim();
    }

    /**
     * Chains the tier onto a new class_2561.method_43473() root; wrapTierForGui exposes the same
     * result to callers outside this class.
     */
    private static class_5250 wrapTier(class_2561 tier) {
        return class_2561.method_43473()
                .method_10852(tier);
    }

    public static class_5250 wrapTierForGui(class_2561 tier) {
        return wrapTier(tier);
    }

    /**
     * Uses tierFor rather than tierForDisplay, so it can differ from the nametag and list labels,
     * and adds no icon or wrapping.
     */
    public static Optional<class_2561> getPlayerTierText(String playerName, boolean showPeak) {
        return TierCache.findPlayer(playerName)
                .flatMap(player -> player.tierFor(manager.getConfig().getSubmode()))
                .map(tier -> tier.asComponent(showPeak));
    }

    public static class_2561 formatPlayerSummary(MacePlayer player) {
        return formatPlayerSummary(player, manager.getConfig().getSubmode());
    }

    /**
     * Layout is the name with 0xFFFFFF, two spaces, then points as "<points> pts" with 0x8F98A8,
     * so 120 points shows "120 pts". The tier part appears only with showTierInSearchGui and a
     * display tier, and its icon needs both the gamemode-icon and GUI-icon options.
     */
    public static class_2561 formatPlayerSummary(MacePlayer player, MaceSubmode mode) {
        class_5250 text = class_2561.method_43470(player.name()).method_27694(s -> s.method_36139(0xFFFFFF))
                .method_10852(class_2561.method_43470("  "))
                .method_10852(class_2561.method_43470(player.points() + " pts").method_27694(s -> s.method_36139(0x8F98A8)));

        if (manager.getConfig().isShowTierInSearchGui()) {
            player.tierForDisplay(mode).ifPresent(tier -> {
                text.method_10852(class_2561.method_43470("  "));
                if (manager.getConfig().isShowGamemodeIcons() && manager.getConfig().isShowIconsInGui()) {
                    player.modeForDisplay(mode)
                            .map(MaceSubmode::iconGlyph)
                            .filter(icon -> !icon.isBlank())
                            .ifPresent(icon -> text.method_10852(class_2561.method_43470(icon))
                                    .method_10852(class_2561.method_43470(" ")));
                }
                text.method_10852(wrapTier(tier.asComponent(false)));
            });
        }

        return text;
    }

    public static int regionColor(String region) {
        // Upper-cases first, so "eu" and "EU" both give 0x6AFF6E; null or an unlisted code falls
        // to 0xFFFFFF.
        return switch (region == null ? "" : region.toUpperCase()) {
            case "NA" -> 0xFF6A6E;
            case "EU" -> 0x6AFF6E;
            case "SA" -> 0xFF4FA3;
            case "AU" -> 0xF6B26B;
            case "ME" -> 0x00AAAA;
            case "AS" -> 0x7AA2FF;
            default -> 0xFFFFFF;
        };
    }

    /**
     * Only logs: checks the mod icon and then six GUI textures on the classpath. Each check has
     * its own try-with-resources, so the stream is closed, and a failure is logged rather than
     * rethrown, letting the other checks and onInitialize continue.
     */
    private static void logIconResources() {
        String modIconPath = "/assets/tiertagger/icon.png";
        try (InputStream stream = TierTagger.class.getResourceAsStream(modIconPath)) {
            if (stream == null)
                logger.warn("Mace Submodes mod icon missing: {}", modIconPath);
            else
                logger.info("Mace Submodes mod icon loaded: {}", modIconPath);
        } catch (Exception e) {
            logger.warn("Mace Submodes mod icon check failed: {}", modIconPath, e);
        }

        String[] icons = {"lt_mace.png", "spear_mace.png", "ht_mace.png", "rocket_mace.png", "og_mace.png", "rod_mace.png"};
        for (String icon : icons) {
            String path = "/assets/tier_tagger/textures/gui/" + icon;
            try (InputStream stream = TierTagger.class.getResourceAsStream(path)) {
                if (stream == null)
                    logger.warn("Mace Submodes icon missing: {}", path);
                else
                    logger.info("Mace Submodes icon loaded: {}", path);
            } catch (Exception e) {
                logger.warn("Mace Submodes icon check failed: {}", path, e);
            }
        }
    }
}
