/*
 * Checks the tier cache against the local rankings server: a refresh replaces the player list and
 * writes a CSV copy; failures and empty answers keep the old players and leave a status line; a
 * non-default data page is followed to the CSV it names; and name lookups forgive formatting and
 * small misspellings.
 */
package net.zaldario.tiertagger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.util.List;
import java.util.stream.IntStream;

import net.zaldario.tiertagger.config.TierTaggerConfig;
import net.zaldario.tiertagger.model.MacePlayer;
import net.zaldario.tiertagger.model.MaceSubmode;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TierCacheTest {
    private TierTaggerConfig config;

    @BeforeEach
    void reset() throws Exception {
        this.config = TestGame.reset();
    }

    private static String name(String lookup) {
        return TierCache.findPlayer(lookup).map(MacePlayer::name).orElse("none");
    }

    private static List<String> search(String query) {
        return TierCache.searchPlayers(query, 10).stream().map(MacePlayer::name).toList();
    }

    @Test
    void sakuraRefreshFetchesEveryPageReplacesThePlayersAndWritesTheCache() throws Exception {
        // Player i has i points, 120 players in all, which the refresh must gather across every
        // page.
        TestGame.players(IntStream.range(0, 120).mapToObj(i -> "Player" + i + ",EU," + i + ",lt=HT3").toArray(String[]::new));
        TierCache.refresh().join();

        assertEquals("Loaded 120 players", TierCache.getLastRefreshStatus());
        assertEquals(120, TierCache.size());
        // The refresh replaces the list rather than merging into it, so the four players from
        // reset are gone.
        assertEquals("none", name("Samplenames"));
        List<String> cache = Files.readAllLines(TestGame.DIR.resolve("config/macesubmodestiertagger-tier-cache.csv"));
        // One header line plus one line per player.
        assertEquals(121, cache.size());
        assertEquals("Rank,UUID,Region,Username,Points,LT Mace,HT Mace,Rocket Mace,OG Mace,Rod Mace,Spear Mace", cache.get(0));
        // Rows go by points, so rank 1 is Player119; with no id served, the UUID column holds the
        // lower-cased name, and unranked modes are left empty.
        assertEquals("1,player119,EU,Player119,119,HT3,,,,,", cache.get(1));
    }

    @Test
    void aFailedOrEmptyRefreshKeepsThePlayersAndSaysWhy() throws Exception {
        // A 404 for page 1 fails the refresh, and the status names the exception type and its
        // message.
        this.config.setSakuraApiUrl(TestGame.url("/missing"));
        TierCache.refresh().join();
        assertEquals("Refresh failed: IllegalStateException: Unexpected Mace Submodes Sakura page 1 status 404", TierCache.getLastRefreshStatus());

        this.config.setSakuraApiUrl(TestGame.url("/page.json"));
        TestGame.serve("page.json", "{\"from\": 0, \"hasMore\": false}");
        TierCache.refresh().join();
        assertEquals("Refresh failed: IllegalStateException: Sakura response did not contain a players array", TierCache.getLastRefreshStatus());

        // An empty players array is no error, but the old four players are kept rather than
        // replaced by none.
        TestGame.serve("page.json", "{\"from\": 0, \"hasMore\": false, \"players\": []}");
        TierCache.refresh().join();
        assertEquals("Refresh kept old cache: parsed 0 players", TierCache.getLastRefreshStatus());
        assertEquals(4, TierCache.size());
    }

    @Test
    void anotherDataUrlLoadsTheCsvThatItsPageNames() throws Exception {
        // The header Rocket still maps to Rocket Mace; No_Tier has no tiers and is left out of the
        // search.
        TestGame.serve("data.csv", "Rank,UUID,Region,Username,Points,Spear Mace,Rocket\n1,x,SA,Csv_Player,12,LT2,HT5\n2,y,EU,No_Tier,3,,\n");
        // The page is scanned for a CSV_URL constant, and the CSV at that address is loaded.
        TestGame.serve("rankings.html", "<html><script>const CSV_URL = '" + TestGame.url("/data.csv") + "';</script></html>");
        this.config.setDataUrl(TestGame.url("/rankings.html"));
        TierCache.refresh().join();

        assertEquals(List.of("Csv_Player"), search(""));
        MacePlayer player = TierCache.findPlayer("Csv_Player").orElseThrow();
        assertEquals("SA", player.region());
        assertEquals("LT2", player.tierFor(MaceSubmode.byId("spear_mace").orElseThrow()).orElseThrow().baseTier());
        assertEquals("HT5", player.tierFor(MaceSubmode.byId("rocket_mace").orElseThrow()).orElseThrow().baseTier());
    }

    @Test
    void lookupsIgnoreFormattingUnderscoresAndATrailingZAndSearchTakesNearMisses() {
        // Lookups drop the § colour code, case, underscores, a leading bracketed tag and a
        // trailing z, yet a name missing its last letter finds nobody.
        assertEquals("Mace_Enjoyer", name("§aMace_Enjoyer"));
        assertEquals("Mace_Enjoyer", name("maceenjoyer"));
        assertEquals("Samplenames", name("[HT1] Samplenamez"));
        assertEquals("none", name("Samplename"));
        // An empty query lists every player, by points.
        assertEquals(List.of("Samplenames", "Mace_Enjoyer", "OldGuard", "ExampleUser"), search(""));
        assertEquals(List.of("Mace_Enjoyer"), search("enjoy"));
        // One wrong letter still finds Samplenames; two wrong letters find nothing.
        assertEquals(List.of("Samplenames"), search("samplenamex"));
        assertEquals(List.of(), search("samplenxmex"));
    }
}
