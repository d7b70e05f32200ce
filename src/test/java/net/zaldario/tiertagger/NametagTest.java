/*
 * Checks the labels drawn over players and the tab list names once tiers are loaded from the local
 * rankings server: a ranked name gains its tier, an unranked one stays as it is, and a bracketed
 * tier in the line under the name is taken out while the rest of that line stays. The config
 * toggles then move the tier to the left, hide the icon, put the tier above the name, leave the
 * tab list alone or turn the mod off.
 */
package net.zaldario.tiertagger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.class_2561;
import net.zaldario.tiertagger.config.TierTaggerConfig;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NametagTest {
    private TierTaggerConfig config;

    @BeforeEach
    void reset() throws Exception {
        this.config = TestGame.reset();
        TestGame.run("join");
    }

    @Test
    void rankedLabelsCarryTheTierAndKeepTheServersHealthLine() {
        // Mace_Enjoyer shows LT1 rather than its Rocket HT2 because LT1 ranks higher, and its line
        // under the name keeps the health but loses the [HT3] marker.
        TestGame.run("player Samplenames", "player Mace_Enjoyer 18 \u2764 [HT3]", "player Stranger 20 \u2764");
        assertEquals(List.of("Samplenames | \uea16 HT1"), TestGame.labels("Samplenames"));
        assertEquals(List.of("18 \u2764", "Mace_Enjoyer | \uea12 LT1"), TestGame.labels("Mace_Enjoyer"));
        assertEquals(List.of("20 \u2764", "Stranger"), TestGame.labels("Stranger"));

        this.config.setTierPositionLeft(true);
        this.config.setShowGamemodeIcons(false);
        assertEquals(List.of("HT1 | Samplenames"), TestGame.labels("Samplenames"));
    }

    @Test
    void yourOwnLabelShowsInThirdPersonOnlyAndNothingChangesWhenDisabled() throws Exception {
        // Player is the name the local player has here; its label is hidden in first person and
        // appears only after F5 changes the camera view.
        TestGame.players("Player,EU,5,og=LT5", "Samplenames,NA,140,lt=HT1");
        TierCache.refresh().join();
        TestGame.run("player Samplenames 20 \u2764 [HT3]");
        assertEquals(List.of(), TestGame.labels("Player"));
        TestGame.run("key F5");
        assertEquals(List.of("Player | \uea14 LT5"), TestGame.labels("Player"));

        // With the mod off, the line under the name keeps its [HT3] marker and the name gets no
        // tier.
        this.config.setEnabled(false);
        assertEquals(List.of(), TestGame.labels("Player"));
        assertEquals(List.of("20 \u2764 [HT3]", "Samplenames"), TestGame.labels("Samplenames"));
    }

    @Test
    void tabNamesOfRankedPlayersEndInTheirTier() {
        TestGame.run("player Samplenames", "player Stranger");
        String tab = TestGame.run("tab");
        assertTrue(tab.contains("Samplenames: Samplenames | \uea16 HT1\n"), tab);
        assertTrue(tab.contains("Stranger: Stranger\n"), tab);

        this.config.setPlayerList(false);
        assertTrue(TestGame.run("tab").contains("Samplenames: Samplenames\n"));
    }

    @Test
    void formatNametagPutsTheTierBesideOrAboveAndLeavesMarkedNamesAlone() {
        // A name that already carries a bracketed tier is left as it is even when that tier
        // differs from the cached HT1; the above-nametags setting puts the tier on its own line
        // before the name.
        class_2561 name = class_2561.method_43470("Samplenames");
        assertEquals("Samplenames \uea16 HT1", TierTagger.formatNametag("Samplenames", name).getString());
        assertEquals("Stranger", TierTagger.formatNametag("Stranger", class_2561.method_43470("Stranger")).getString());
        assertEquals("[LT3] Samplenames", TierTagger.formatNametag("Samplenames", class_2561.method_43470("[LT3] Samplenames")).getString());
        this.config.setShowTiersAboveNametags(true);
        assertEquals("\uea16 HT1\nSamplenames", TierTagger.formatNametag("Samplenames", name).getString());
    }
}
