// Stand-in for Minecraft's client launcher, playing the game and the Fabric loader: it loads the mods on the classpath,
// runs their client entrypoints, then reads commands from standard input, one a line, and prints what the game shows.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_11909;
import net.minecraft.class_12075;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_355;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_642;
import net.minecraft.class_746;

public final class Main {
    private static final String HELP = "Commands: tick [n], key G|H|F5, join [server address], leave, player <ign> [line under the name],"
            + " nametags, tab, type <text>, click <button text>, scroll up|down, drag <x> <from y> <to y>, show, esc, modmenu, wait <ms>";
    private static String username = "Player";

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        List<String> options = List.of(args);
        int user = options.indexOf("--username");
        // With no --username the name stays Player, where Minecraft's launcher adds a number to
        // it.
        username = user >= 0 ? options.get(user + 1) : username;
        int dir = options.indexOf("--gameDir");
        // The game directory defaults to run here, where Minecraft's launcher defaults to the
        // working directory.
        boot(Path.of(dir >= 0 ? options.get(dir + 1) : "run"));
        System.out.println(HELP);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank() && !line.startsWith("#")) {
                System.out.println("> " + line.trim());
                command(line.trim());
            }
        }
    }

    public static void boot(Path gameDir) throws IOException {
        new class_310();
        FabricLoaderImpl.INSTANCE.load(gameDir);
        FabricLoaderImpl.INSTANCE.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
    }

    public static void command(String line) {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        class_310 client = class_310.method_1551();
        class_437 screen = client.field_1755;
        try {
            switch (words[0]) {
                case "tick" -> {
                    for (int i = rest.isEmpty() ? 1 : Integer.parseInt(rest); i > 0; i--) {
                        client.method_1574();
                    }
                }
                case "key" -> {
                    if (rest.equals("F5")) {
                        client.field_1690.method_31043(client.field_1690.method_31044().next());
                        System.out.println("Perspective: " + client.field_1690.method_31044());
                    } else if (screen == null) {
                        // GLFW's code for a letter key is the letter's upper-case character
                        class_304.method_1420(rest.toUpperCase().charAt(0));
                    }
                    client.method_1574();
                }
                case "join" -> {
                    client.field_1687 = new class_638();
                    client.field_1724 = new class_746(profile(username));
                    client.field_1687.method_18456().add(client.field_1724);
                    client.serverEntry = rest.isEmpty() ? null : new class_642(rest);
                    client.method_1574();
                }
                case "leave" -> {
                    client.field_1687 = null;
                    client.field_1724 = null;
                    client.serverEntry = null;
                    client.method_1574();
                }
                case "player" -> {
                    String[] player = rest.split(" ", 2);
                    class_1657 entity = new class_1657(profile(player[0]));
                    entity.belowName = player.length > 1 ? class_2561.method_43470(player[1]) : null;
                    client.field_1687.method_18456().add(entity);
                }
                case "nametags" -> client.field_1687.method_18456().forEach(player -> System.out.println(player.method_5820() + ": " + labels(player)));
                case "tab" -> client.field_1687.method_18456().forEach(player -> System.out.println(
                        player.method_5820() + ": " + new class_355().method_1918(new class_640(player.method_7334())).getString()));
                case "type" -> {
                    if (screen.method_25399() instanceof class_342 field) {
                        field.method_1867(rest);
                    }
                }
                case "click" -> {
                    class_339 widget = widget(screen, rest);
                    screen.method_25402(new class_11909(widget.method_46426() + widget.method_25368() / 2.0, widget.method_46427() + widget.method_25364() / 2.0), false);
                }
                case "scroll" -> screen.method_25401(class_310.WIDTH / 2.0, class_310.HEIGHT / 2.0, 0, rest.equals("up") ? 1 : -1);
                case "drag" -> {
                    String[] at = rest.split(" ");
                    double x = Double.parseDouble(at[0]);
                    double from = Double.parseDouble(at[1]);
                    double to = Double.parseDouble(at[2]);
                    screen.method_25402(new class_11909(x, from), false);
                    screen.method_25403(new class_11909(x, to), 0, to - from);
                    screen.method_25406(new class_11909(x, to));
                }
                case "show" -> screenText().forEach(System.out::println);
                case "esc" -> screen.method_25419();
                case "modmenu" -> client.method_1507(FabricLoaderImpl.INSTANCE.getEntrypoints("modmenu", ModMenuApi.class)
                        .getFirst().getModConfigScreenFactory().create(screen));
                case "wait" -> Thread.sleep(Long.parseLong(rest));
                default -> System.out.println(HELP);
            }
        } catch (Exception e) {
            System.out.println("Could not run '" + line + "': " + e);
        }
    }

    public static List<String> screenText() {
        class_437 screen = class_310.method_1551().field_1755;
        if (screen == null) {
            return List.of("(no screen: in game)");
        }
        class_332 context = new class_332();
        screen.method_25394(context, -1, -1, 0.0F);
        List<String> lines = new ArrayList<>();
        lines.add("== " + screen.method_25440().getString() + " ==");
        context.drawn().forEach(text -> lines.add("  " + text));
        return lines;
    }

    // the labels submitted for a player this frame, the lowest first; your own player is not drawn in first person
    public static List<String> labels(class_1657 player) {
        class_310 client = class_310.method_1551();
        List<String> labels = new ArrayList<>();
        if (player != client.field_1724 || !client.field_1690.method_31044().method_31034()) {
            class_1007 renderer = new class_1007();
            class_10055 state = new class_10055();
            renderer.method_62604(player, state, 1.0F);
            renderer.method_4213(state, new class_4587(), (matrices, pos, y, label, notSneaking, light, distance, camera) -> labels.add(label.getString()),
                    new class_12075());
        }
        return labels;
    }

    private static class_339 widget(class_437 screen, String text) {
        List<class_339> widgets = screen.method_25396().stream()
                .filter(class_339.class::isInstance).map(class_339.class::cast).toList();
        return widgets.stream().filter(widget -> widget.method_25369().getString().equals(text)).findFirst()
                .or(() -> widgets.stream().filter(widget -> widget.method_25369().getString().contains(text)).findFirst())
                .orElseThrow(() -> new IllegalArgumentException("no button '" + text + "'"));
    }

    private static GameProfile profile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }
}
