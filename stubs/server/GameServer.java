/*
 * Stand-in for the game's server, which cannot be reached here. JDK only, on 127.0.0.1:
 *   java stubs/server/GameServer.java PORT DATA_DIR
 * GET  /t2api/jackpot/live    {"data": DATA_DIR/live.json}, or {"data":{}} without that file
 * POST /t2api/login/base      a body with a device_code gets {"data":{"token":"<new token>"}}; else 400
 * POST /t2api/activity/list   {"data": DATA_DIR/activity.json} for a token it gave as Authorization; else 401
 * The files are read at each request, so their values can change while the app runs.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class GameServer {
    private static final Pattern DEVICE_CODE = Pattern.compile("\"device_code\"\\s*:\\s*\"[^\"]+\"");
    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path data = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/t2api/jackpot/live", ex -> {
            if (method(ex, "GET")) {
                reply(ex, 200, "{\"data\":" + read(data.resolve("live.json")) + "}");
            }
        });
        server.createContext("/t2api/login/base", ex -> {
            if (!method(ex, "POST")) {
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!DEVICE_CODE.matcher(body).find()) {
                reply(ex, 400, "{\"msg\":\"device_code required\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            TOKENS.add(token);
            reply(ex, 200, "{\"data\":{\"token\":\"" + token + "\"}}");
        });
        server.createContext("/t2api/activity/list", ex -> {
            if (!method(ex, "POST")) {
                return;
            }
            String token = ex.getRequestHeaders().getFirst("Authorization");
            if (token == null || !TOKENS.contains(token)) {
                reply(ex, 401, "{\"msg\":\"unauthorized\"}");
                return;
            }
            reply(ex, 200, "{\"data\":" + read(data.resolve("activity.json")) + "}");
        });
        server.start();
        System.out.println("GameServer on http://127.0.0.1:" + port + "/t2api, data in " + data.toAbsolutePath());
    }

    private static boolean method(HttpExchange ex, String method) throws IOException {
        if (method.equals(ex.getRequestMethod())) {
            return true;
        }
        reply(ex, 405, "{\"msg\":\"method not allowed\"}");
        return false;
    }

    private static String read(Path file) throws IOException {
        return Files.exists(file) ? Files.readString(file).trim() : "{}";
    }

    private static void reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
