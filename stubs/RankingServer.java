import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's online-ranking server (NAMCO-UPSCORE-HTML), asked by ScoreClient with
 * GET /any/path?game=ID&name=NAME&score=POINTS&count=N. It keeps each name's best score per game
 * and answers 200 with "myRank,k,rank,name,score,..." : the sender's rank, then the k = min(N,
 * players) best as rank,name,score triples (score in points, as sent), the list state 58 draws.
 * Usage: java RankingServer [port]   (127.0.0.1, default port 8702)
 */
public class RankingServer {
    // game -> (name -> best score), names in the order their best was reached
    static final Map<String, LinkedHashMap<String, Integer>> games = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8702;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                String body = submit(q.get("game"), q.get("name"), Integer.parseInt(q.get("score")),
                        Integer.parseInt(q.get("count")));
                System.out.println("score " + ex.getRequestURI() + " -> " + body);
                byte[] b = body.getBytes("UTF-8");
                ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                ex.sendResponseHeaders(200, b.length);
                OutputStream out = ex.getResponseBody();
                out.write(b);
                out.close();
            }
        });
        server.start();
        System.out.println("ranking stand-in on http://127.0.0.1:" + port + "/");
    }

    static synchronized String submit(String game, String name, int score, int count) {
        LinkedHashMap<String, Integer> s = games.computeIfAbsent(game, g -> new LinkedHashMap<>());
        Integer best = s.get(name);
        if (best == null || score > best) {
            s.remove(name);
            s.put(name, score);
        }
        // higher score first; on equal scores the one reached first (stable sort)
        List<Map.Entry<String, Integer>> list = new ArrayList<>(s.entrySet());
        list.sort((a, b) -> b.getValue() - a.getValue());
        int myRank = 0;
        for (int i = 0; i < list.size(); i++)
            if (list.get(i).getKey().equals(name))
                myRank = i + 1;
        int k = Math.max(0, Math.min(count, list.size()));
        StringBuilder sb = new StringBuilder().append(myRank).append(',').append(k);
        for (int i = 0; i < k; i++)
            sb.append(',').append(i + 1).append(',').append(list.get(i).getKey()).append(',').append(list.get(i).getValue());
        return sb.toString();
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String p : raw.split("&")) {
                int eq = p.indexOf('=');
                if (eq > 0)
                    q.put(URLDecoder.decode(p.substring(0, eq), "UTF-8"), URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
            }
        return q;
    }
}
