/*
 * Holds one player's mace ranking: a name, a region, points and a tier per submode, where a lower
 * comparableTier value is the better tier. Builder turns raw strings into a player and skips any
 * tier that MaceTier.parse rejects. mergedWith combines two records into one. tierFor,
 * modeForDisplay and tierForDisplay choose what to show, falling back from overall, or from a
 * submode with no tier, to the player's best tier.
 */
package net.zaldario.tiertagger.model;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public record MacePlayer(String name, String region, int points, Map<MaceSubmode, MaceTier> tiers) {
    public Optional<MaceTier> tierFor(MaceSubmode mode) {
        // Overall is answered from the best tier across all submodes rather than by a map lookup.
        if (mode.isOverall()) return highestTier();
        return Optional.ofNullable(tiers.get(mode));
    }

    public Optional<MaceTier> highestTier() {
        // The minimum score is the best tier: HT1 scores 2, LT1 scores 3 and HT2 scores 4, so a
        // player with LT1 and HT2 gets LT1. The result is empty when there are no tiers.
        return tiers.values().stream().min(Comparator.comparingInt(MaceTier::comparableTier));
    }

    public Optional<MaceSubmode> modeForDisplay(MaceSubmode selectedMode) {
        // A specific submode that has a tier is shown as is. Overall, or a submode with no tier,
        // falls back to the best-ranked submode, and ties go to the earliest in map order.
        if (!selectedMode.isOverall() && tiers.containsKey(selectedMode)) return Optional.of(selectedMode);
        return tiers.entrySet().stream()
                .min(Map.Entry.comparingByValue(Comparator.comparingInt(MaceTier::comparableTier)))
                .map(Map.Entry::getKey);
    }

    public Optional<MaceTier> tierForDisplay(MaceSubmode selectedMode) {
        return modeForDisplay(selectedMode).flatMap(this::tierFor);
    }

    public MacePlayer mergedWith(MacePlayer other) {
        Map<MaceSubmode, MaceTier> merged = new LinkedHashMap<>(tiers);
        // When both players have a mode, the lower comparableTier wins and a tie keeps this
        // player's tier. Modes that only other has are added after this player's modes.
        other.tiers.forEach((mode, tier) -> merged.merge(mode, tier, (left, right) -> left.comparableTier() <= right.comparableTier() ? left : right));
        // The name always comes from this player, the region comes from other only when this one
        // is blank, and points take the larger of the two.
        return new MacePlayer(name, region.isBlank() ? other.region : region, Math.max(points, other.points), Collections.unmodifiableMap(merged));
    }

    public String role() {
        // Thresholds are checked from the top down, so 30 points gives Mace Specialist, and zero
        // or negative points give Unranked.
        if (points >= 100) return "Mace Master";
        if (points >= 50) return "Mace Ace";
        if (points >= 25) return "Mace Specialist";
        if (points >= 10) return "Mace Cadet";
        if (points >= 5) return "Mace Novice";
        if (points >= 1) return "Mace Rookie";
        return "Unranked";
    }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private String name = "";
        private String region = "";
        private int points = 0;
        private final Map<MaceSubmode, MaceTier> tiers = new LinkedHashMap<>();

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder region(String region) {
            this.region = region;
            return this;
        }

        public Builder points(String points) {
            try {
                // Decimal text is accepted and truncated toward zero, so "12.7" gives 12 and
                // "-3.5" gives -3. Text that fails to parse as a number sets points to 0.
                this.points = (int) Double.parseDouble(points);
            } catch (NumberFormatException ignored) {
                this.points = 0;
            }
            return this;
        }

        public Builder tier(MaceSubmode mode, String rawTier) {
            MaceTier.parse(rawTier).ifPresent(tier -> tiers.put(mode, tier));
            return this;
        }

        public MacePlayer build() {
            // The builder's map is copied, so later builder calls cannot change a player that was
            // already built.
            return new MacePlayer(name, region, points, Collections.unmodifiableMap(new LinkedHashMap<>(tiers)));
        }
    }
}
