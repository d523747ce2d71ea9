// Stand-in for the game's score server (www.highscores.example/backend/): keeps submitted scores in
// memory and answers the global list in the format ScoreSubmitForm.parseScores reads.
// Run: java stubs/ScoreServer.java PORT   (listens on 127.0.0.1; the game reaches it through
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    record Entry(String game, String name, int score, String email) {}

    static final List<Entry> entries = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/backend/scoresubmission.asp", exchange -> {
            Map<String, String> query = query(exchange);
            synchronized (entries) {
                entries.add(new Entry(query.get("game"), query.get("name"), Integer.parseInt(query.get("score")), query.get("email")));
            }
            answer(exchange, "OK");
        });
        server.createContext("/backend/globalhighscore.asp", exchange -> {
            Map<String, String> query = query(exchange);
            StringBuilder page = new StringBuilder();
            synchronized (entries) {
                entries.stream().filter(e -> e.game().equals(query.get("game")))
                        .sorted((a, b) -> b.score() - a.score())
                        .limit(Integer.parseInt(query.getOrDefault("top", "10")))
                        .forEach(e -> page.append(e.name()).append(",~~,").append(e.score()).append("~~"));
            }
            answer(exchange, page.toString());
        });
        server.start();
        System.out.println("score server on 127.0.0.1:" + args[0]);
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
