import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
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
 * 403 if the name is empty, longer than 7 characters or holds a comma; 400 on a bad score.
 * Usage: java RankingServer [port [file]]   (127.0.0.1, default port 8702; the file keeps the
 * scores over restarts, lines "game TAB name TAB score")
 */
public class RankingServer {
    // game -> (name -> best score), names in the order their best was reached
    static final Map<String, LinkedHashMap<String, Integer>> games = new HashMap<>();
    static File file;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8702;
        if (args.length > 1) {
            file = new File(args[1]);
            if (file.exists())
                try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
                    for (String line; (line = r.readLine()) != null; ) {
                        String[] f = line.split("\t");
                        if (f.length == 3)
                            scores(f[0]).put(f[1], Integer.valueOf(f[2]));
                    }
                }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                int status = 200;
                String body = "";
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                String game = q.containsKey("game") ? q.get("game") : "";
                String name = q.containsKey("name") ? q.get("name").trim() : "";
                try {
                    int score = Integer.parseInt(q.get("score"));
                    int count = q.containsKey("count") ? Integer.parseInt(q.get("count")) : 10;
                    if (name.isEmpty() || name.length() > 7 || name.indexOf(',') >= 0)
                        status = 403;
                    else if (score < 0)
                        status = 400;
                    else
                        body = submit(game, name, score, count);
                } catch (NumberFormatException e) {
                    status = 400;
                }
                System.out.println("score " + ex.getRequestURI() + " -> " + status + " " + body);
                byte[] b = body.getBytes("UTF-8");
                ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                ex.sendResponseHeaders(status, b.length > 0 ? b.length : -1);
                OutputStream out = ex.getResponseBody();
                out.write(b);
                out.close();
            }
        });
        server.start();
        System.out.println("ranking stand-in on http://127.0.0.1:" + port + "/"
                + (file != null ? " keeping " + file : ""));
    }

    static LinkedHashMap<String, Integer> scores(String game) {
        return games.computeIfAbsent(game, g -> new LinkedHashMap<>());
    }

    static synchronized String submit(String game, String name, int score, int count) throws IOException {
        LinkedHashMap<String, Integer> s = scores(game);
        Integer best = s.get(name);
        if (best == null || score > best) {
            s.remove(name);
            s.put(name, score);
            save();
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

    static void save() throws IOException {
        if (file == null)
            return;
        try (PrintWriter w = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
            for (Map.Entry<String, LinkedHashMap<String, Integer>> g : games.entrySet())
                for (Map.Entry<String, Integer> e : g.getValue().entrySet())
                    w.println(g.getKey() + "\t" + e.getKey() + "\t" + e.getValue());
        }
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
