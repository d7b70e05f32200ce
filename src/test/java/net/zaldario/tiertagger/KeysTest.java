/*
 * Drives the scripted game to check two client reactions: joining a world starts a tier refresh at
 * once while the ticks after it start none, and each press of H moves the chosen Mace submode one
 * step on, names it on the action bar and saves it to the config file.
 */
package net.zaldario.tiertagger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.zaldario.tiertagger.config.TierTaggerConfig;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KeysTest {
    private TierTaggerConfig config;

    @BeforeEach
    void reset() throws Exception {
        this.config = TestGame.reset();
    }

    @Test
    void joiningAWorldRefreshesAtOnceAndTheTicksAfterItDoNot() throws Exception {
        // Refresh start times are in milliseconds, so the 5 ms sleeps make any new refresh record
        // a strictly later time than the one read before it.
        long before = TierCache.getLastRefreshStartedMillis();
        Thread.sleep(5);
        TestGame.run("join");
        long joined = TierCache.getLastRefreshStartedMillis();
        assertTrue(joined > before);
        TierCache.getRefreshFuture().join();
        Thread.sleep(5);
        TestGame.run("tick 3");
        assertEquals(joined, TierCache.getLastRefreshStartedMillis());
    }

    @Test
    void keyHCyclesTheSubmodeSavesItAndShowsItOnTheActionBar() throws Exception {
        String shown = TestGame.run("join", "key H", "key H");
        assertTrue(shown.contains("[action bar] Displayed Mace submode: LT Mace\n"), shown);
        assertTrue(shown.contains("[action bar] Displayed Mace submode: HT Mace\n"), shown);
        assertTrue(TestGame.savedConfig().contains("\"submode\":\"ht_mace\""));

        // From Overall the cycle runs LT, HT, Rocket, OG, Rod, Spear and back to Overall, so after
        // two presses five more end on Overall.
        shown = TestGame.run("key H", "key H", "key H", "key H", "key H");
        assertTrue(shown.endsWith("Displayed Mace submode: Spear Mace\n[action bar] Displayed Mace submode: Overall\n"), shown);
        assertEquals("overall", this.config.getSubmode().id());
    }
}
