/*
 * Starts a local rankings server that serves files from a temporary folder, and gives tests ways
 * to serve player data, write the config, send commands and read back what the game prints or
 * draws. The static block must keep its order, because config() builds its URL from the port the
 * server got. reset() returns every test to one known state, and run() captures standard output so
 * tests can check the action bar and screen text.
 */
package net.zaldario.tiertagger;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_5498;
import net.minecraft.client.main.Main;
import net.zaldario.tiertagger.config.TierTaggerConfig;

import sakura.RankingsServer;

// The stand-in game, booted once for a test class, beside a stand-in rankings server on 127.0.0.1.
final class TestGame {
    /**
     * Four players in the players() format; by points they sort as Samplenames, Mace_Enjoyer,
     * OldGuard, ExampleUser.
     */
    static final String[] PLAYERS = {
            "Samplenames,NA,140,lt=HT1,rod=LT2 (Peak HT2)",
            "Mace_Enjoyer,EU,96,ht=LT1,rocket=HT2",
            "OldGuard,AS,58,og=RHT1,lt=LT3",
            "ExampleUser,EU,30,rocket=HT3,spear=LT4"
    };
    static final Path DIR;
    static final Path SERVED;
    private static final HttpServer SERVER;
    private static boolean booted;

    static {
        try {
            DIR = Files.createTempDirectory("game");
            SERVED = Files.createTempDirectory("sakura");
            // Port 0 lets the system choose a free port, which url() reads back.
            SERVER = RankingsServer.start(0, SERVED);
            players(PLAYERS);
            Files.createDirectories(DIR.resolve("config"));
            config(DIR.resolve("config"), "/api/rankings/overall");
        } catch (IOException e) {
            // A static initializer cannot throw a checked exception, so the IOException is wrapped
            // and the class fails to load.
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestGame() {
    }

    static String url(String path) {
        return "http://127.0.0.1:" + SERVER.getAddress().getPort() + path;
    }

    static void config(Path configDir, String apiPath) throws IOException {
        // Writes a config that sets only the rankings address, into the file that savedConfig()
        // reads back.
        Files.writeString(configDir.resolve("macesubmodestiertagger.json"), "{\"sakuraApiUrl\": \"" + url(apiPath) + "\"}");
    }

    static String savedConfig() throws IOException {
        return Files.readString(DIR.resolve("config/macesubmodestiertagger.json"));
    }

    static void boot() throws IOException {
        // The flag makes the boot happen once per JVM; later calls return at once, so all test
        // classes share one client.
        if (!booted) {
            booted = true;
            Main.boot(DIR);
            // Waits for the refresh the boot started, so tests never run against a half-filled
            // cache.
            TierCache.getRefreshFuture().join();
        }
    }

    // the mod's defaults, the players above loaded from the server, out of any world and screen, in first person
    static TierTaggerConfig reset() throws IOException {
        boot();
        TierTaggerConfig config = TierTagger.getManager().getConfig();
        // players() must serve the list before the refresh below, or the cache would keep whatever
        // the last test served.
        config.resetDisplaySettings();
        config.setSubmode("overall");
        config.setSakuraApiUrl(url("/api/rankings/overall"));
        config.setDataUrl("https://www.playsakura.net/rankings");
        players(PLAYERS);
        // Joined so the four players are in the cache before the test starts.
        TierCache.refresh().join();
        run("leave");
        class_310.method_1551().method_1507(null);
        class_310.method_1551().field_1690.method_31043(class_5498.FIRST_PERSON);
        return config;
    }

    static void serve(String file, String content) throws IOException {
        Files.writeString(SERVED.resolve(file), content);
    }

    // each player as "name,region,points,mode=tier,..."
    static void players(String... players) throws IOException {
        JsonArray list = new JsonArray();
        for (String spec : players) {
            // Split on commas, so no field may hold one; "Samplenames,NA,140,lt=HT1" becomes
            // {"name":"Samplenames","region":"NA","points":140,"rankings":{"lt":{"raw":"HT1"}}}.
            String[] parts = spec.split(",");
            JsonObject player = new JsonObject();
            player.addProperty("name", parts[0]);
            player.addProperty("region", parts[1]);
            player.addProperty("points", Integer.parseInt(parts[2]));
            JsonObject rankings = new JsonObject();
            for (int i = 3; i < parts.length; i++) {
                String[] ranking = parts[i].split("=");
                JsonObject raw = new JsonObject();
                raw.addProperty("raw", ranking[1]);
                rankings.add(ranking[0], raw);
            }
            player.add("rankings", rankings);
            list.add(player);
        }
        serve("players.json", list.toString());
    }

    // what the game prints for these commands
    static String run(String... commands) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // An auto-flushing UTF-8 stream puts all output in the buffer, and the finally block
        // restores System.out even if a command throws.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            for (String command : commands) {
                Main.command(command);
            }
        } finally {
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    static List<String> labels(String name) {
        // Throws NoSuchElementException when no player of that name is in the current world.
        class_1657 player = class_310.method_1551().field_1687.method_18456().stream()
                .filter(p -> p.method_5820().equals(name)).findFirst().orElseThrow();
        return Main.labels(player);
    }
}
