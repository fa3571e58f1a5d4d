import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Stand-in for the publisher's licence server that the game's Authenticator asks at start-up
 * (GET NAMCO-URL?NAMCO-AUTH-HTML&v=version). It answers every request with status 0: licence refused.
 * Answer body: the status as text ("0\n"); 1 or 2 would license, and this server never sends them.
 * Usage: java LicenceServer [port]   (listens on 127.0.0.1, default port 8701)
 */
public class LicenceServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8701;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                System.out.println("licence request " + ex.getRequestURI() + " -> 0 (refused)");
                byte[] body = "0\n".getBytes("US-ASCII");
                ex.getResponseHeaders().set("Content-Type", "text/plain");
                ex.sendResponseHeaders(200, body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        System.out.println("licence stand-in on http://127.0.0.1:" + port + "/ (always refuses)");
    }
}
