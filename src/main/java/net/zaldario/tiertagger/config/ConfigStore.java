/*
 * Keeps one TierTaggerConfig in memory, read from a JSON file once in the constructor and written
 * back in full by saveConfig. Callers change the object returned by getConfig and then call
 * saveConfig to persist it. A missing, empty or unparsable file yields a fresh default config, and
 * write failures are only logged.
 */
package net.zaldario.tiertagger.config;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.zaldario.tiertagger.TierTagger;

public class ConfigStore {
    private final Path path;
    private TierTaggerConfig config;

    public ConfigStore(Path path) {
        this.path = path;
        this.config = load();
    }

    public TierTaggerConfig getConfig() {
        return this.config;
    }

    public void saveConfig() {
        try {
            // Creates the parent folder first so the very first save succeeds.
            Files.createDirectories(this.path.getParent());
            try (Writer writer = Files.newBufferedWriter(this.path)) {
                TierTagger.GSON.toJson(this.config, writer);
            }
        } catch (IOException e) {
            TierTagger.getLogger().warn("Failed to save config", e);
        }
    }

    private TierTaggerConfig load() {
        if (!Files.isRegularFile(this.path)) {
            return new TierTaggerConfig();
        }

        try (Reader reader = Files.newBufferedReader(this.path)) {
            TierTaggerConfig loaded = TierTagger.GSON.fromJson(reader, TierTaggerConfig.class);
            return loaded == null ? new TierTaggerConfig() : loaded;
        } catch (Exception e) {
            TierTagger.getLogger().warn("Failed to load config, using defaults", e);
            return new TierTaggerConfig();
        }
    }
}
