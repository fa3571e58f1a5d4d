import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The licence check. With authOn "Y" a thread asks the licence server: GET url?query (url is
 * NAMCO-URL, query NAMCO-AUTH-HTML + "&v=" + version, e.g. "id=pacman&v=1.0"). The first number in the
 * answer's body is the status: 1 or 2 licensed (2 also shows the notice), 0 refused, -2 refused
 * (expired); any other answer counts as 0. -1 is set here when no answer came: connection failed.
 * cmax is the number of tries, tmax the time limit in seconds (0 or missing: none).
 */
public class Authenticator implements Runnable {
    /**
     * -3 means no result yet. Only finish() replaces it, and only while it is still -3; run()
     * stops trying once it changes.
     */
    volatile int status = -3;
    String authOn;
    private String request;
    private int tries;
    private Timer timer;

    public Authenticator(String authOn, String url, String query, String cmax, String tmax) {
        this.authOn = authOn;
        if (!"Y".equals(authOn))
            return; // run() in GameState sets status 1 itself
        request = url + "?" + query;
        // At least one try, even when cmax is missing, zero or not a number.
        tries = Math.max(1, number(cmax));
        int seconds = number(tmax);
        // The timer thread gives -1 once the limit passes. The multiplication is done in long so a
        // large limit cannot overflow int.
        if (seconds > 0) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    finish(-1);
                }
            }, seconds * 1000L);
        }
        new Thread(this).start();
    }

    public void run() {
        // A time-out or an earlier answer ends the loop before the next try.
        for (int i = 0; i < tries && status == -3; i++) {
            if (i > 0)
                try {
                    // One second between tries; an interrupt only shortens the wait.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                }
            HttpConnection c = null;
            InputStream in = null;
            try {
                c = (HttpConnection) Connector.open(request);
                // Any answer other than 200 falls through to the next try.
                if (c.getResponseCode() == HttpConnection.HTTP_OK) {
                    in = c.openInputStream();
                    int s = readNumber(in);
                    finish(s == 1 || s == 2 || s == -2 ? s : 0);
                }
            } catch (IOException e) {
                // no answer: try again
            } finally {
                try {
                    if (in != null)
                        in.close();
                    if (c != null)
                        c.close();
                } catch (IOException e) {
                }
            }
        }
        // After the last try this gives -1, which finish() ignores if a status is already set.
        finish(-1);
    }

    // the first answer wins: a late answer cannot overwrite a time-out, nor the reverse
    private synchronized void finish(int s) {
        if (status == -3)
            status = s;
        if (timer != null)
            timer.cancel();
    }

    // the first integer in the body, with a '-' right before it negative; 0 if there is none
    private static int readNumber(InputStream in) throws IOException {
        int c, n = 0;
        boolean neg = false, digits = false;
        // Reading stops at 100 or more, so "12345" reads 123, which counts as 0.
        while ((c = in.read()) >= 0 && n < 100) {
            if (c >= '0' && c <= '9') {
                n = n * 10 + c - '0';
                digits = true;
            } else if (digits) {
                break;
            } else {
                // Only a '-' directly before the first digit counts: "-x2" reads 2.
                neg = c == '-';
            }
        }
        return neg ? -n : n;
    }

    private static int number(String s) {
        try {
            // A null string throws here too and gives 0.
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
