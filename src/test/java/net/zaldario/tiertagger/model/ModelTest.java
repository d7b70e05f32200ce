/*
 * Unit tests of the tier model: parsing a tier string into base tier, peak tier and retired flag,
 * ordering tiers from best to worst, choosing a player's tier for a submode or for Overall,
 * merging two records of one player, and mapping the names the data sources use onto submodes.
 */
package net.zaldario.tiertagger.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class ModelTest {
    private static final MaceSubmode LT = MaceSubmode.byId("lt_mace").orElseThrow();
    private static final MaceSubmode ROD = MaceSubmode.byId("rod_mace").orElseThrow();
    private static final MaceSubmode SPEAR = MaceSubmode.byId("spear_mace").orElseThrow();

    private static MaceTier tier(String raw) {
        return MaceTier.parse(raw).orElseThrow();
    }

    @Test
    void tierParsesBasePeakAndRetiredAndRejectsMalformedInput() {
        // Input is trimmed and upper-cased; with no "(Peak ...)" part the peak is null.
        assertEquals(new MaceTier("HT3", "HT3", null, false), tier(" ht3 "));
        assertEquals(new MaceTier("LT2", "LT2", "HT1", false), tier("LT2 (Peak HT1)"));
        // Both an R prefix and a "Retired " prefix mark a tier as retired, and the base tier drops
        // the prefix.
        assertTrue(tier("RHT2").retired());
        assertEquals("HT2", tier("RHT2").baseTier());
        assertTrue(tier("Retired LT4").retired());
        assertEquals(Optional.empty(), MaceTier.parse(null));
        assertEquals(Optional.empty(), MaceTier.parse("  "));
        // HT6 lies outside the accepted tiers and "Tier 1" lacks the HT or LT form, so both parse
        // to empty.
        assertEquals(Optional.empty(), MaceTier.parse("HT6"));
        assertEquals(Optional.empty(), MaceTier.parse("Tier 1"));
        // A lower comparableTier is better, and high and low interleave: HT1, then LT1, then HT2.
        assertTrue(tier("HT1").comparableTier() < tier("LT1").comparableTier());
        assertTrue(tier("LT1").comparableTier() < tier("HT2").comparableTier());
    }

    @Test
    void overallTakesTheBestTierAndDisplayFallsBackToTheBestMode() {
        // Overall takes the best tier, so HT2 in Rod beats LT3 in LT.
        MacePlayer player = new MacePlayer("Sample", "EU", 12, Map.of(LT, tier("LT3"), ROD, tier("HT2")));
        assertEquals("HT2", player.tierFor(MaceSubmode.OVERALL).orElseThrow().baseTier());
        assertEquals(Optional.empty(), player.tierFor(SPEAR));
        assertEquals(LT, player.modeForDisplay(LT).orElseThrow());
        // With no Spear tier, display falls back to the mode of the best tier, Rod, and shows its
        // HT2.
        assertEquals(ROD, player.modeForDisplay(SPEAR).orElseThrow());
        assertEquals(ROD, player.modeForDisplay(MaceSubmode.OVERALL).orElseThrow());
        assertEquals("HT2", player.tierForDisplay(SPEAR).orElseThrow().baseTier());
        assertEquals("Mace Cadet", player.role());
    }

    @Test
    void mergeKeepsTheBetterTierOfEachModeTheHigherPointsAndAKnownRegion() {
        // Merging keeps the first name, the non-empty region, the higher points and the better
        // tier of each mode: LT's HT3 beats LT3, Rod's HT2 beats LT4, and Spear's LT5 comes only
        // from the second record.
        MacePlayer first = new MacePlayer("Sample", "", 5, Map.of(LT, tier("LT3"), ROD, tier("HT2")));
        MacePlayer second = new MacePlayer("sample", "NA", 40, Map.of(LT, tier("HT3"), SPEAR, tier("LT5"), ROD, tier("LT4")));
        MacePlayer merged = first.mergedWith(second);
        assertEquals("Sample", merged.name());
        assertEquals("NA", merged.region());
        assertEquals(40, merged.points());
        assertEquals(Map.of(LT, tier("HT3"), ROD, tier("HT2"), SPEAR, tier("LT5")), merged.tiers());
    }

    @Test
    void sourceNamesMapToSubmodes() {
        // Short keys, full names, hyphenated names, display names and ids all resolve, while an
        // unknown name or null gives empty.
        assertEquals(Optional.of(LT), MaceSubmode.bySourceName("lt"));
        assertEquals(Optional.of(LT), MaceSubmode.bySourceName("Low Tier Mace"));
        assertEquals(Optional.of(ROD), MaceSubmode.bySourceName("Fishing-Rod"));
        assertEquals(Optional.of(SPEAR), MaceSubmode.bySourceName("Spear Mace"));
        assertEquals(Optional.of(SPEAR), MaceSubmode.bySourceName("spear_mace"));
        assertEquals(Optional.of(MaceSubmode.OVERALL), MaceSubmode.bySourceName("Overall"));
        assertFalse(MaceSubmode.bySourceName("sword").isPresent());
        assertFalse(MaceSubmode.bySourceName(null).isPresent());
    }
}
