/*
 * Boots the game with a tier cache file already on disk and a rankings address that answers 404,
 * then checks that the cached players load, that the failed refresh keeps them and records why,
 * and that the submode key still works. It then starts the mod again on an empty config folder,
 * where the bundled player data is loaded instead.
 */
package net.zaldario.tiertagger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.zaldario.tiertagger.model.MacePlayer;
import net.zaldario.tiertagger.model.MaceSubmode;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void startLoadsTheCacheElseTheBundledDataAndAFailedRefreshKeepsIt() throws Exception {
        // The quoted fields test CSV parsing: the comma inside "N,A" stays part of the region, and
        // "LT3 (Peak HT1)" yields a peak tier.
        Files.writeString(TestGame.DIR.resolve("config/macesubmodestiertagger-tier-cache.csv"),
                "Rank,UUID,Region,Username,Points,LT Mace,Rod Mace\n1,x,\"N,A\",Cached_One,20,HT2,\"LT3 (Peak HT1)\"\n");
        TestGame.config(TestGame.DIR.resolve("config"), "/missing");
        TestGame.boot();

        assertEquals("2.5.1", TierTagger.getCurrentVersion().toString());
        assertEquals(1, TierCache.size());
        MacePlayer cached = TierCache.findPlayer("Cached_One").orElseThrow();
        assertEquals("N,A", cached.region());
        assertEquals("HT1", cached.tierFor(MaceSubmode.byId("rod_mace").orElseThrow()).orElseThrow().peakTier());
        assertTrue(TierCache.getLastRefreshStatus().startsWith("Refresh failed: "), TierCache.getLastRefreshStatus());
        TestGame.run("key H");
        assertEquals("lt_mace", TierTagger.getManager().getConfig().getSubmode().id());

        Path noCache = Files.createTempDirectory("config");
        TestGame.config(noCache, "/missing");
        TierCache.clearCache();
        TierTagger.onInitialize(TierTagger.getCurrentVersion(), noCache);
        TierCache.getRefreshFuture().join();
        assertEquals(2, TierCache.size());
        assertEquals("HT1", TierCache.findPlayer("Samplenames").orElseThrow().highestTier().orElseThrow().baseTier());
        assertEquals("EU", TierCache.findPlayer("ExampleUser").orElseThrow().region());
    }
}
