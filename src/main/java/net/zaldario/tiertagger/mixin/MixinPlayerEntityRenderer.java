/*
 * Puts a tier label onto player nametags in three stages, and they share static maps keyed by the
 * render state's field_53528. At the tail of method_62604, addTierToRenderState works out a
 * replacement label, stores it with its candidate names, and rewrites the state's two name fields.
 * During method_4213, the head hook saves the state in a thread local. addTierAtSubmit then
 * rewrites each label submitted to method_73482 and marks the id as submitted. The tail hook draws
 * the stored label itself when nothing was marked, and then clears the per-render data. A separate
 * hook forces the local player's own label to show.
 */
package net.zaldario.tiertagger.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_11659;
import net.minecraft.class_11890;
import net.minecraft.class_12075;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.zaldario.tiertagger.TierCache;
import net.zaldario.tiertagger.TierTagger;
import net.zaldario.tiertagger.config.TierTaggerConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = class_1007.class, priority = 500)
public class MixinPlayerEntityRenderer {
    /**
     * Case-insensitive full match on a text that contains a HEART_SYMBOL character, a number
     * followed by "hp" or "health", or nothing but digits. For example, "20 HP" and " 17 " both
     * match.
     */
    private static final Pattern HEALTH_LINE = Pattern.compile(
            "(?i).*([\u2764\u2665\u2661]|\\b\\d+\\s*(?:hp|health)\\b|^\\s*\\d+\\s*$).*");
    /**
     * Matches one to three digits, whitespace and at least one symbol that is not a letter, digit
     * or underscore. For example, "18 ** pts" matches but "1234 **" does not.
     */
    private static final Pattern HEALTH_NUMBER = Pattern.compile("^\\s*\\d{1,3}\\s+[^A-Za-z0-9_]+.*");
    private static final Pattern HEART_SYMBOL = Pattern.compile("[\\u2764\\u2665\\u2661]");

    /**
     * Replacement label for each entity id. It lasts across frames and is removed only when
     * addTierToRenderState finds no tier for that id.
     */
    private static final Map<Integer, class_2561> FALLBACK_TIER_LABELS = new ConcurrentHashMap<>();
    /**
     * Candidate names for each id. They are cleared at the end of each method_4213 render, so
     * addTierAtSubmit acts only between the state update and the end of that render.
     */
    private static final Map<Integer, String[]> LABEL_LOOKUP_NAMES = new ConcurrentHashMap<>();
    /**
     * Ids whose label was submitted during the current render. The tail hook consumes the entry so
     * the fallback label is not drawn twice.
     */
    private static final Set<Integer> TIER_SUBMITTED_THIS_FRAME = ConcurrentHashMap.newKeySet();
    // render state of the player currently being rendered, read by the label submit hook
    private static final ThreadLocal<class_10055> RENDERING_STATE = new ThreadLocal<>();
    /**
     * Time of the last visible-player debug dump, which limits that dump to once every 2000 ms.
     */
    private static long lastVisiblePlayerDebugLog;

    @ModifyReturnValue(method = "method_74935(Lnet/minecraft/class_11890;D)Z", at = @At("RETURN"))
    private boolean showOwnLabelInThirdPerson(boolean original, class_11890 entity, double distance) {
        TierTaggerConfig config = TierTagger.getManager().getConfig();
        if (!config.isEnabled()
                || !(config.isShowTierBesideNametag() || config.isShowTiersAboveNametags())
                || entity == null) {
            return original;
        }

        // The override applies only to the local player, only when the perspective from
        // method_31044 answers false to method_31034, and only when hasTier finds tier text. Every
        // other case keeps the vanilla answer.
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null && entity instanceof class_1657 player
                && player == client.field_1724
                && !client.field_1690.method_31044().method_31034()
                && hasTier(entity)) {
            return true;
        }

        return original;
    }

    @Inject(method = "method_62604(Lnet/minecraft/class_11890;Lnet/minecraft/class_10055;F)V", at = @At("TAIL"))
    private void addTierToRenderState(class_11890 entity, class_10055 state, float tickProgress, CallbackInfo ci) {
        TierTaggerConfig config = TierTagger.getManager().getConfig();
        if (!config.isEnabled()
                || !(config.isShowTierBesideNametag() || config.isShowTiersAboveNametags())
                || entity == null) {
            return;
        }
        // The debug dump runs before the lookup, so it logs even for entities that end up with no
        // tier.
        logVisiblePlayerDebug(entity);

        // Players are looked up by their profile name, and any other entity by method_5820.
        String profileName = entity instanceof class_1657 player
                ? player.method_7334().name()
                : entity.method_5820();
        String entityName = entity.method_5477() == null ? "" : entity.method_5477().getString();
        String renderedPlayerName = state.field_53525 == null ? "" : state.field_53525.getString();
        String renderedDisplayName = state.field_53337 == null ? "" : state.field_53337.getString();
        // There are five candidates in priority order. The last two are read from the state before
        // this method overwrites those fields.
        String[] candidates = new String[]{profileName, entity.method_5820(), entityName, renderedPlayerName, renderedDisplayName};
        Optional<class_2561> replacementLabel = TierTagger.formatNametagPlayerTag(profileName, candidates);
        if (replacementLabel.isPresent()) {
            class_2561 replacement = replacementLabel.get();
            // A server health line is looked for first in field_53525 and then in field_53337, and
            // only the first hit is used.
            Optional<class_2561> serverHealthLine = findServerHealthLine(state.field_53525, state.field_53337);
            FALLBACK_TIER_LABELS.put(state.field_53528, replacement);
            LABEL_LOOKUP_NAMES.put(state.field_53528, candidates);

            // The lower line keeps the server health line if one was found, and otherwise it
            // becomes the tier label.
            state.field_53525 = serverHealthLine.orElse(replacement);
            if (config.isOverrideCustomServerNametags() && state.field_53337 != null && TierTagger.hasTierMarker(state.field_53337)) {
                class_2561 strippedDisplayName = TierTagger.stripTierMarkers(state.field_53337);
                if (config.isDebugLogging()) {
                    TierTagger.getLogger().info("Mace Submodes preserved custom display line: original='{}', stripped='{}', healthLine={}",
                            state.field_53337.getString(), strippedDisplayName.getString(), isHealthLine(state.field_53337));
                }
                state.field_53337 = strippedDisplayName;
            }
            if (config.isOverrideCustomServerNametags()) {
                // With override on, the upper line becomes the tier label when the health line
                // took the lower line, and otherwise it becomes null. The label then appears
                // exactly once, for example upper "tier" and lower "20 HP".
                state.field_53337 = serverHealthLine.isPresent() ? replacement : null;
            }

            if (config.isDebugLogging()) {
                class_310 client = class_310.method_1551();
                String serverAddress = client.method_1558() == null ? "singleplayer/local" : client.method_1558().field_3761;
                TierTagger.getLogger().info("Mace Submodes nametag replacement: server={}, ign={}, normalized={}, found=true, final='{}', color=white, overrideCustom={}",
                        serverAddress, profileName, TierCache.normalizeForLookup(profileName),
                        replacement.getString(), config.isOverrideCustomServerNametags());
                TierTagger.getLogger().info("Mace Submodes server health line: ign={}, detected={}, value='{}', customHeartsCreated=false, ownPlayerHeartsForced=false",
                        profileName, serverHealthLine.isPresent(), serverHealthLine.map(class_2561::getString).orElse(""));
                TierTagger.getLogger().info("Mace Submodes nametag stack: ign={}, upper='{}', lower='{}'",
                        profileName, state.field_53337 == null ? "" : state.field_53337.getString(),
                        state.field_53525 == null ? "" : state.field_53525.getString());
            }
        } else {
            // With no tier, the stored entries are dropped so that a label from an earlier frame
            // is not drawn for this id.
            FALLBACK_TIER_LABELS.remove(state.field_53528);
            LABEL_LOOKUP_NAMES.remove(state.field_53528);
        }
    }

    @Inject(method = "method_4213(Lnet/minecraft/class_10055;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;Lnet/minecraft/class_12075;)V", at = @At("HEAD"))
    private void captureRenderState(class_10055 state, class_4587 matrices, class_11659 queue, class_12075 cameraState, CallbackInfo ci) {
        // The @ModifyArg hook sees only the text argument, so the current state is handed to it
        // through this thread local. The tail hook's finally block clears it.
        RENDERING_STATE.set(state);
    }

    /**
     * Rewrites the text argument, index 3, of each method_73482 call made inside method_4213.
     */
    @ModifyArg(method = "method_4213(Lnet/minecraft/class_10055;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;Lnet/minecraft/class_12075;)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_11659;method_73482(Lnet/minecraft/class_4587;Lnet/minecraft/class_243;ILnet/minecraft/class_2561;ZIDLnet/minecraft/class_12075;)V"), index = 3)
    private class_2561 addTierAtSubmit(class_2561 original) {
        class_10055 state = RENDERING_STATE.get();
        if (state == null || original == null) {
            return original;
        }

        class_2561 replacement = FALLBACK_TIER_LABELS.get(state.field_53528);
        String[] lookupNames = LABEL_LOOKUP_NAMES.get(state.field_53528);
        // Entities that addTierToRenderState did not tag this frame keep their text unchanged.
        if (replacement == null || lookupNames == null) {
            return original;
        }

        TierTaggerConfig config = TierTagger.getManager().getConfig();
        boolean overrideCustom = config.isOverrideCustomServerNametags();
        boolean alreadySubmitted = TIER_SUBMITTED_THIS_FRAME.contains(state.field_53528);
        // The comparison is on plain strings, so a line that already reads as the label, such as a
        // field_53525 set above, is only marked as submitted.
        boolean isReplacement = original.getString().equals(replacement.getString());
        if (isReplacement) {
            TIER_SUBMITTED_THIS_FRAME.add(state.field_53528);
            return original;
        }

        boolean healthLine = isHealthLine(original);
        boolean hasServerTier = TierTagger.hasTierMarker(original);
        class_2561 cleaned = overrideCustom && hasServerTier ? TierTagger.stripTierMarkers(original) : original;
        // Health lines are always kept, with tier markers stripped only when override is on, so
        // server health stays visible.
        if (healthLine) {
            if (overrideCustom && hasServerTier && config.isDebugLogging()) {
                TierTagger.getLogger().info("Mace Submodes preserved health line: original='{}', final='{}'",
                        original.getString(), cleaned.getString());
            }
            return cleaned;
        }

        // A non-health line that comes after the label is emptied under override and otherwise
        // kept as is. For example, "Steve" becomes the label and a later "[Clan]" becomes empty.
        if (alreadySubmitted) {
            if (overrideCustom && config.isDebugLogging()) {
                TierTagger.getLogger().info("Mace Submodes suppressed duplicate non-health custom nametag line: original='{}'",
                        original.getString());
            }
            return overrideCustom ? class_2561.method_43473() : cleaned;
        }

        // The first non-health line is replaced with the tier label and the id is marked, which
        // stops the tail hook from drawing a fallback.
        TIER_SUBMITTED_THIS_FRAME.add(state.field_53528);
        if (config.isDebugLogging()) {
            TierTagger.getLogger().info("Mace Submodes replaced nametag label: original='{}', final='{}', color=white",
                    original.getString(), replacement.getString());
        }
        return replacement;
    }

    /**
     * Tier markers are stripped from the string before testing. The heart test matches anywhere,
     * while the other two patterns must match the whole string.
     */
    private static boolean isHealthLine(class_2561 text) {
        if (text == null) {
            return false;
        }
        String stripped = TierTagger.stripTierMarkers(text.getString());
        return HEART_SYMBOL.matcher(stripped).find()
                || HEALTH_LINE.matcher(stripped).matches()
                || HEALTH_NUMBER.matcher(stripped).matches();
    }

    /**
     * Returns the first label that yields a health line, so the order of the arguments sets the
     * priority.
     */
    private static Optional<class_2561> findServerHealthLine(class_2561... labels) {
        if (labels == null) {
            return Optional.empty();
        }

        for (class_2561 label : labels) {
            Optional<class_2561> health = extractServerHealthLine(label);
            if (health.isPresent()) {
                return health;
            }
        }

        return Optional.empty();
    }

    private static Optional<class_2561> extractServerHealthLine(class_2561 label) {
        if (label == null) {
            return Optional.empty();
        }

        class_2561 stripped = TierTagger.hasTierMarker(label) ? TierTagger.stripTierMarkers(label) : label;
        String string = stripped.getString();
        // Single-line text is tested whole and returned as the stripped component, which keeps its
        // styling.
        if (!string.contains("\n") && !string.contains("\r")) {
            return isHealthLine(stripped) ? Optional.of(stripped) : Optional.empty();
        }

        // The text is split on runs of line breaks, and the first non-blank health line is
        // returned, rebuilt from its plain string. For example, "Steve\n20 HP" gives "20 HP".
        String[] lines = string.split("\\R+");
        for (String line : lines) {
            if (!line.isBlank() && isHealthLine(class_2561.method_43470(line))) {
                return Optional.of(class_2561.method_43470(line));
            }
        }

        return Optional.empty();
    }

    @Inject(method = "method_4213(Lnet/minecraft/class_10055;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;Lnet/minecraft/class_12075;)V", at = @At("TAIL"))
    private void renderFallbackTierLabel(class_10055 state, class_4587 matrices, class_11659 queue, class_12075 cameraState, CallbackInfo ci) {
        try {
            TierTaggerConfig config = TierTagger.getManager().getConfig();
            if (!config.isEnabled()
                    || !(config.isShowTierBesideNametag() || config.isShowTiersAboveNametags())
                    || TIER_SUBMITTED_THIS_FRAME.remove(state.field_53528)) {
                return;
            }

            class_2561 tier = FALLBACK_TIER_LABELS.get(state.field_53528);
            // The fallback needs field_53338, because it is passed as the position argument of
            // method_73482.
            if (tier == null || state.field_53338 == null) {
                return;
            }

            if (config.isDebugLogging()) {
                TierTagger.getLogger().info("Mace Submodes fallback nametag rendered: id={}, distanceSq={}, final='{}', closeRangeCheck=true",
                        state.field_53528, state.field_53332, tier.getString());
            }
            matrices.method_22903();
            // The offset is -20 when field_62758 is set and -10 otherwise.
            int yOffset = state.field_62758 ? -20 : -10;
            // The submit is wrapped in method_22903 and method_22909, so the matrix stack comes
            // back as it was.
            queue.method_73482(matrices, state.field_53338, yOffset, tier, !state.field_53334, state.field_61820, state.field_53332, cameraState);
            matrices.method_22909();
        } finally {
            LABEL_LOOKUP_NAMES.remove(state.field_53528);
            RENDERING_STATE.remove();
        }
    }

    /**
     * Uses three names from the entity only, because no render state exists when the visibility
     * hook runs.
     */
    private static boolean hasTier(class_11890 entity) {
        String profileName = entity instanceof class_1657 player
                ? player.method_7334().name()
                : entity.method_5820();
        String entityName = entity.method_5477() == null ? "" : entity.method_5477().getString();
        return TierTagger.plainTierText(profileName, entity.method_5820(), entityName).isPresent();
    }

    /**
     * Throttled to once every 2000 ms. Each run logs every player in the world, whether they were
     * found by profile name or else by display name, and whether a tag formats.
     */
    private static void logVisiblePlayerDebug(class_11890 renderedPlayer) {
        TierTaggerConfig config = TierTagger.getManager().getConfig();
        if (!config.isDebugLogging()) {
            return;
        }

        long now = System.currentTimeMillis();
        if (now - lastVisiblePlayerDebugLog < 2000L) {
            return;
        }
        lastVisiblePlayerDebugLog = now;

        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) {
            return;
        }

        TierTagger.getLogger().info("Mace Submodes visible player count: {}", client.field_1687.method_18456().size());
        for (class_1657 player : client.field_1687.method_18456()) {
            String profileName = player.method_7334().name();
            String normalized = TierCache.normalizeForLookup(profileName);
            String fallbackName = player.method_5477() == null ? "" : player.method_5477().getString();
            boolean found = TierCache.findPlayer(profileName).or(() -> TierCache.findPlayer(fallbackName)).isPresent();
            Optional<class_2561> renderedTag = TierTagger.formatNametagPlayerTag(profileName, profileName, player.method_5820(), fallbackName);
            boolean rendered = renderedTag.isPresent();
            // The reason order is: rendered, then found but without a tier for the selected mode,
            // then no data at all.
            String reason = rendered
                    ? "nametag tier rendered"
                    : found ? "not rendered: no tier for selected mace mode" : "not rendered: no tier data for profile/display name";
            TierTagger.getLogger().info("Mace Submodes visible player: ign={}, normalized={}, found={}, rendered={}, final='{}', reason={}, currentRender={}",
                    profileName, normalized, found, rendered, renderedTag.map(class_2561::getString).orElse(""), reason, player == renderedPlayer);
        }
    }
}
