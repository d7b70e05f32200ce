/*
 * Checks the player search, profile and settings screens by sending keys, clicks, typing, wheel
 * scrolls and drags to the game and reading back the text it draws. The search opens on G over the
 * cached rankings, lists rows by points, and is narrowed by a text query, a tier button and a
 * submode button. A row opens that player's profile, whose Done returns to the search. The
 * settings screen opens from Mod Menu, and each toggle is written to the saved config file as soon
 * as it is clicked.
 */
package net.zaldario.tiertagger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.class_310;
import net.minecraft.client.main.Main;
import net.zaldario.tiertagger.config.TTConfigScreen;
import net.zaldario.tiertagger.config.TierTaggerConfig;
import net.zaldario.tiertagger.tierlist.PlayerInfoScreen;
import net.zaldario.tiertagger.tierlist.PlayerSearchScreen;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ScreensTest {
    private TierTaggerConfig config;

    @BeforeEach
    void reset() throws Exception {
        this.config = TestGame.reset();
    }

    // key G, and the refresh that opening the search starts, seen through
    private static void openSearch() {
        TestGame.run("key G");
        TierCache.getRefreshFuture().join();
        TestGame.run("tick");
    }

    /**
     * Pulls player names from the drawn rows: for "  [Samplenames  140 pts  ...]" the text from
     * index 3 skips the two spaces and the bracket and stops at the next double space, giving
     * Samplenames.
     */
    private static List<String> rows() {
        return Main.screenText().stream().filter(line -> line.contains(" pts ")).map(line -> line.substring(3, line.indexOf("  ", 3))).toList();
    }

    @Test
    void keyGOpensTheSearchWhoseQueryFiltersTheRows() {
        openSearch();
        assertInstanceOf(PlayerSearchScreen.class, class_310.method_1551().field_1755);
        assertTrue(Main.screenText().containsAll(List.of("  Last updated: just now", "  Players loaded: 4", "  [Samplenames  140 pts  \uea16 HT1]")));
        // Rows run from most points to fewest: 140, 96, 58, 30.
        assertEquals(List.of("Samplenames", "Mace_Enjoyer", "OldGuard", "ExampleUser"), rows());

        // Lookups ignore a trailing z, so samplenamez still finds Samplenames; one more letter
        // leaves no match at all.
        TestGame.run("type samplenamez", "tick");
        assertEquals(List.of("Samplenames"), rows());
        TestGame.run("type x", "tick");
        assertTrue(Main.screenText().contains("  (No ranked players found)"));

        TestGame.run("click Done");
        assertNull(class_310.method_1551().field_1755);
    }

    @Test
    void tierAndModeFiltersNarrowAndResortTheRows() {
        openSearch();
        // OldGuard has no HT1 in LT Mace, but its retired RHT1 in OG Mace counts as HT1 under
        // Overall.
        TestGame.run("click HT1");
        assertEquals(List.of("Samplenames", "OldGuard"), rows());
        TestGame.run("click All");
        // Only the two players with a Rocket tier stay, and each row now shows that mode's tier,
        // such as ExampleUser's HT3.
        TestGame.run("click Rocket Mace");
        assertEquals(List.of("Mace_Enjoyer", "ExampleUser"), rows());
        assertTrue(Main.screenText().contains("  [ExampleUser  30 pts  \uea13 HT3]"));
        // The tier filter stays set when the mode changes: nobody holds LT3 in Rocket Mace, but
        // OldGuard holds it in LT Mace.
        TestGame.run("click LT3");
        assertTrue(Main.screenText().contains("  (No ranked players found)"));
        TestGame.run("click LT Mace");
        assertEquals(List.of("OldGuard"), rows());
    }

    @Test
    void theWheelAndTheScrollbarMoveThroughALongList() throws Exception {
        // Thirty players, Player10 to Player39, whose points fall from 90 to 61, so they sort in
        // name order and ten rows fit on screen.
        TestGame.players(IntStream.range(10, 40).mapToObj(i -> "Player" + i + ",EU," + (100 - i) + ",lt=HT3").toArray(String[]::new));
        openSearch();
        assertEquals(List.of("Player10", "Player19"), List.of(rows().getFirst(), rows().getLast()));
        TestGame.run("scroll down");
        assertEquals("Player11", rows().getFirst());
        TestGame.run("scroll up", "scroll up");
        assertEquals("Player10", rows().getFirst());
        // Dragging the scrollbar far down shows the last ten rows.
        TestGame.run("drag 503 75 400");
        assertEquals(List.of("Player30", "Player39"), List.of(rows().getFirst(), rows().getLast()));
    }

    @Test
    void aRowOpensThePlayersProfileAndDoneGoesBackToTheSearch() {
        openSearch();
        TestGame.run("click Samplenames");
        assertInstanceOf(PlayerInfoScreen.class, class_310.method_1551().field_1755);
        // The profile lists every submode in a fixed order, writes Unranked where a mode has no
        // tier, and follows the current tier with its peak.
        assertEquals(List.of("== Samplenames ==", "  Submodes Profile", "  Samplenames", "  Region: NA", "  140 pts  |  Mace Master",
                "  LT Mace: HT1", "  HT Mace: Unranked", "  Rocket Mace: Unranked", "  OG Mace: Unranked", "  Rod Mace: LT2 peak HT2",
                "  Spear Mace: Unranked", "  [Done]"), Main.screenText());
        TestGame.run("click Done");
        assertInstanceOf(PlayerSearchScreen.class, class_310.method_1551().field_1755);
    }

    @Test
    void modMenuOpensTheSettingsWhoseTogglesAreSavedAtOnce() throws Exception {
        // One click flips the value and writes the file straight away, with no Done needed.
        TestGame.run("modmenu", "click Enabled");
        assertInstanceOf(TTConfigScreen.class, class_310.method_1551().field_1755);
        assertFalse(this.config.isEnabled());
        assertTrue(TestGame.savedConfig().contains("\"enabled\":false"));

        TestGame.run("click Gamemode icons", "click Tier Position", "click Tablist");
        assertEquals(List.of("== Submodes Tier Tagger ==", "  Submodes Tier Tagger", "  [Disabled]", "  [Gamemode icons: Hidden]",
                "  [Tier Position: Left]", "  [Tablist: Disabled]", "  [Done]"), Main.screenText());
        // The Gamemode icons button clears the tab list, nametag and screen icon flags together.
        assertFalse(this.config.isShowIconsInTabList() || this.config.isShowIconsAboveNametags() || this.config.isShowIconsInGui());
        assertTrue(TestGame.savedConfig().contains("\"tierPositionLeft\":true"));
        assertTrue(TestGame.savedConfig().contains("\"playerList\":false"));

        TestGame.run("click Done");
        assertNull(class_310.method_1551().field_1755);
    }
}
