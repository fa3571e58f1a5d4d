import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The online-ranking client. submitScore sends GET url?game=..&name=..&score=..&count=.. on its own
 * thread and hands the result to GameState.setRankingResult, which state 56 polls: 1 and the ranking
 * text "myRank,count,rank,name,score,..." (drawn by state 58) on HTTP 200; otherwise "" and
 * -4 server busy (503), -3 network error, -2 name refused (403), -1 any other answer.
 */
public class ScoreClient {
    private static final String HEX = "0123456789ABCDEF";
    private GameState game;

    public ScoreClient(GameState game) {
        this.game = game;
    }

    public void submitScore(String url, String gameId, String name, int score, int count) {
        final String request = url + "?game=" + encode(gameId) + "&name=" + encode(name)
                + "&score=" + score + "&count=" + count;
        // The HTTP call blocks, so it runs apart from the game loop.
        new Thread() {
            public void run() {
                send(request);
            }
        }.start();
    }

    private void send(String request) {
        // Starts at -3 so an IOException leaves network error as the result.
        byte code = -3;
        String text = "";
        HttpConnection c = null;
        InputStream in = null;
        try {
            c = (HttpConnection) Connector.open(request);
            int http = c.getResponseCode();
            if (http == HttpConnection.HTTP_OK) {
                in = c.openInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Reads the whole body, up to end of stream.
                for (int b; (b = in.read()) >= 0; )
                    out.write(b);
                text = new String(out.toByteArray(), "UTF-8").trim();
                code = 1;
            } else {
                // Every value is between -4 and -1, so the byte cast loses nothing.
                code = (byte) (http == HttpConnection.HTTP_UNAVAILABLE ? -4
                        : http == HttpConnection.HTTP_FORBIDDEN ? -2 : -1);
            }
        } catch (IOException e) {
            // network error: code stays -3, text ""
        } finally {
            try {
                if (in != null)
                    in.close();
                if (c != null)
                    c.close();
            } catch (IOException e) {
            }
        }
        // Reached on every path, after the connection is closed, so state 56 always gets exactly
        // one result per submit.
        game.setRankingResult(code, text);
    }

    // URL-encodes the UTF-8 bytes of s; letters, digits and "-_." stay as they are
    private static String encode(String s) {
        byte[] b;
        try {
            b = s.getBytes("UTF-8");
        } catch (IOException e) {
            // UnsupportedEncodingException is an IOException; the platform's default encoding is
            // the fallback.
            b = s.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 255;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '.')
                sb.append((char) c);
            else
                sb.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
        }
        return sb.toString();
    }
}
