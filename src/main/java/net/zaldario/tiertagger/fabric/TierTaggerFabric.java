/*
 * Hooks the mod into the Fabric client and keeps the tier cache fresh while playing. On client
 * start it reads this mod's version from Fabric's metadata and hands it to TierTagger.onInitialize
 * with the config directory. It then registers two key bindings and an end-of-tick handler. Each
 * tick, that handler first runs the live refresh schedule and then acts on the key presses queued
 * since the last tick. The refresh schedule shares two fields across ticks: the next refresh
 * deadline and whether the previous tick was in a world.
 */
package net.zaldario.tiertagger.fabric;

import com.llamalad7.mixinextras.lib.semver.Version;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.zaldario.tiertagger.TierCache;
import net.zaldario.tiertagger.TierTagger;
import net.zaldario.tiertagger.model.MaceSubmode;
import net.zaldario.tiertagger.tierlist.PlayerSearchScreen;

public class TierTaggerFabric implements ClientModInitializer {
    /**
     * 5 × 60,000 ms gives 300,000 ms, so refreshes come about five minutes apart.
     */
    private static final long LIVE_REFRESH_INTERVAL_MILLIS = 5 * 60_000L;

    private class_304 cycleSubmodeKey;
    private class_304 openSearchKey;
    /**
     * Deadline in epoch milliseconds, and it is only read and written on the client tick.
     */
    private long nextLiveRefreshMillis;
    /**
     * World presence on the previous tick, which lets a world join be seen as a false-to-true
     * change.
     */
    private boolean wasInWorld;

    @Override
    public void onInitializeClient() {
        // Optional.get() throws if no mod container is registered under TierTagger.MOD_ID.
        String version = FabricLoader.getInstance()
                .getModContainer(TierTagger.MOD_ID)
                .get()
                .getMetadata()
                .getVersion()
                .getFriendlyString();

        TierTagger.onInitialize(Version.parse(version), FabricLoader.getInstance().getConfigDir());
        this.registerKeys();
    }

    private void registerKeys() {
        class_304.class_11900 category = class_304.class_11900.method_74698(TierTagger.id("key"));
        this.cycleSubmodeKey = KeyBindingHelper.registerKeyBinding(new class_304("tiertagger.keybind.submode", class_3675.class_307.field_1668, 72, category));
        this.openSearchKey = KeyBindingHelper.registerKeyBinding(new class_304("tiertagger.keybind.search", class_3675.class_307.field_1668, 71, category));
        // The first deadline is set here, so the first interval refresh comes no sooner than five
        // minutes after startup.
        this.nextLiveRefreshMillis = System.currentTimeMillis() + LIVE_REFRESH_INTERVAL_MILLIS;

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            this.refreshTierDataIfDue(client);

            // The while loop drains every press queued this tick, so three quick presses cycle the
            // submode three times.
            while (this.cycleSubmodeKey.method_1436()) {
                cycleSubmode(client);
            }

            while (this.openSearchKey.method_1436()) {
                client.method_1507(new PlayerSearchScreen(null));
            }
        });
    }

    private void cycleSubmode(class_310 client) {
        MaceSubmode mode = TierTagger.getManager().getConfig().cycleSubmode();
        // Each cycle is saved right away, so the chosen submode survives a restart.
        TierTagger.getManager().saveConfig();
        // The confirmation message needs a player, and on the title screen the submode still
        // cycles and saves silently.
        if (client.field_1724 != null) {
            class_2561 text = class_2561.method_43470("Displayed Mace submode: ").method_10852(mode.asComponent());
            client.field_1724.method_7353(text, true);
        }
    }

    private void refreshTierDataIfDue(class_310 client) {
        long now = System.currentTimeMillis();
        boolean inWorld = client.field_1687 != null;
        // On a world join it refreshes at once and restarts the five-minute timer, so the interval
        // refresh does not fire again soon after.
        if (inWorld && !this.wasInWorld) {
            this.nextLiveRefreshMillis = now + LIVE_REFRESH_INTERVAL_MILLIS;
            TierTagger.getLogger().info("Mace Submodes live tier refresh scheduled (world join)");
            TierCache.refreshIfIdle("world join");
        }
        this.wasInWorld = inWorld;

        // The deadline is not moved here. The check therefore retries every tick until the
        // deadline has passed and the previous refresh future is done.
        if (now < this.nextLiveRefreshMillis || !TierCache.getRefreshFuture().isDone()) {
            return;
        }

        this.nextLiveRefreshMillis = now + LIVE_REFRESH_INTERVAL_MILLIS;
        TierTagger.getLogger().info("Mace Submodes live tier refresh scheduled (interval)");
        TierCache.refreshIfIdle("interval");
    }
}
