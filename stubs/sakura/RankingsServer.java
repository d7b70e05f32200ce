// Stand-in for the Sakura rankings server (playsakura.net): on 127.0.0.1 it serves /api/rankings/overall?from=&count=
// as pages cut from players.json in its folder, and any other path as a plain file from that folder.
// Run: RankingsServer <port> <folder>
package sakura;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public final class RankingsServer {
    private RankingsServer() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Sakura rankings stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port, Path folder) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getPath();
                Path file = root.resolve(path.substring(1)).normalize();
                byte[] body;
                if (path.equals("/api/rankings/overall")) {
                    body = page(root.resolve("players.json"), exchange.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
                } else if (file.startsWith(root) && Files.isRegularFile(file)) {
                    body = Files.readAllBytes(file);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
        });
        server.start();
        return server;
    }

    private static String page(Path playersFile, String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String param : (query == null ? "" : query).split("&")) {
            String[] pair = param.split("=", 2);
            params.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        int from = Integer.parseInt(params.getOrDefault("from", "0"));
        int count = Integer.parseInt(params.getOrDefault("count", "50"));
        JsonArray players = JsonParser.parseString(Files.readString(playersFile)).getAsJsonArray();
        JsonArray slice = new JsonArray();
        for (int i = from; i < Math.min(players.size(), from + count); i++) {
            slice.add(players.get(i));
        }
        JsonObject page = new JsonObject();
        page.addProperty("from", from);
        page.addProperty("count", count);
        page.addProperty("hasMore", from + count < players.size());
        page.add("players", slice);
        return page.toString();
    }
}
