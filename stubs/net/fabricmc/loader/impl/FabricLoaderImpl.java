// Stand-in for Fabric Loader itself: reads each fabric.mod.json on the classpath for the mod's version, entrypoints and
// mixin configs, and creates the entrypoints by name.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import org.spongepowered.asm.mixin.Mixins;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private final Map<String, ModContainer> mods = new HashMap<>();
    private final Map<String, List<String>> entrypoints = new HashMap<>();
    private Path gameDir = Path.of("run");

    private FabricLoaderImpl() {
    }

    public void load(Path gameDir) throws IOException {
        this.gameDir = gameDir;
        Enumeration<URL> files = getClass().getClassLoader().getResources("fabric.mod.json");
        while (files.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                String version = mod.get("version").getAsString();
                // container -> metadata -> version
                this.mods.put(mod.get("id").getAsString(), () -> () -> () -> version);
                mod.getAsJsonObject("entrypoints").entrySet().forEach(entry -> entry.getValue().getAsJsonArray()
                        .forEach(name -> this.entrypoints.computeIfAbsent(entry.getKey(), key -> new ArrayList<>()).add(name.getAsString())));
                for (JsonElement config : mod.getAsJsonArray("mixins")) {
                    Mixins.addConfiguration(config.getAsString());
                }
            }
        }
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(this.mods.get(id));
    }

    @Override
    public Path getConfigDir() {
        return this.gameDir.resolve("config");
    }

    @Override
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> created = new ArrayList<>();
        for (String name : this.entrypoints.getOrDefault(key, List.of())) {
            try {
                // Each name is taken as a plain class and built with its no-argument constructor,
                // and a failure becomes IllegalStateException; Fabric Loader also accepts
                // Class::member references and adapter objects, and wraps failures in
                // EntrypointException.
                created.add(type.cast(Class.forName(name).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Entrypoint " + name + " could not be created", e);
            }
        }
        return created;
    }
}
