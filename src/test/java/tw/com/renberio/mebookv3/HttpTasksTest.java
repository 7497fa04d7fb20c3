/*
 * Runs UrlFetchTask and HttpPostTask against an in-process HttpServer bound to the loopback
 * address. The server has three routes: one echoes the method and body, one answers 200 with no
 * body, and one answers 404. Each helper clears the shared outcome buffer and builds a task whose
 * callbacks append to it. It then waits for the background part and idles the main looper so the
 * callback has run before the buffer is read. The two tasks differ on an empty 200 reply: fetching
 * reports success with an empty string, while posting reports error 3.
 */
package tw.com.renberio.mebookv3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** UrlFetchTask and HttpPostTask against a local server: the reply, and each error code. */
@RunWith(RobolectricTestRunner.class)
public class HttpTasksTest {
    private HttpServer server;
    private String base;
    private Activity activity;
    /**
     * Shared by both helpers and cleared at the start of each call, so it only ever holds one
     * call's outcome.
     */
    private final StringBuilder outcome = new StringBuilder();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back when base is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/echo", ex -> {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            // The reply is "got:", the method, ":", then the request body as UTF-8, so a GET gives
            // "got:GET:".
            byte[] reply = ("got:" + ex.getRequestMethod() + ":" + body.toString("UTF-8")).getBytes(StandardCharsets.UTF_8);
            // The length given must match the bytes written, or the exchange would be cut short.
            ex.sendResponseHeaders(200, reply.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(reply); }
        });
        // A length of -1 sends the headers with no response body.
        server.createContext("/empty", ex -> { ex.sendResponseHeaders(200, -1); ex.close(); });
        server.createContext("/missing", ex -> { ex.sendResponseHeaders(404, -1); ex.close(); });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The tasks need an Activity to run against, so a plain one is created and resumed.
        activity = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String fetch(String url) throws Exception {
        outcome.setLength(0);
        UrlFetchTask task = new UrlFetchTask(activity, true, new UrlFetchTask.FetchCallback() {
            public void onError() { outcome.append("error"); }
            public void onSuccess(String s) { outcome.append("ok:").append(s); }
        });
        // get blocks until doInBackground returns. The callback is still only queued at that
        // point.
        task.execute(url).get(10, TimeUnit.SECONDS);
        // Idling runs onPostExecute, which calls onError or onSuccess and fills outcome.
        shadowOf(Looper.getMainLooper()).idle();
        return outcome.toString();
    }

    private String post(String url, String body) throws Exception {
        outcome.setLength(0);
        HttpPostTask task = new HttpPostTask(activity, "posting", new HttpPostTask.PostCallback() {
            public void onSuccess(String oper) { outcome.append("ok:").append(oper); }
            public void onError(int error) { outcome.append("error ").append(error); }
        });
        task.execute(url, body).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return outcome.toString();
    }

    @Test
    public void fetchReturnsTheBodyOrAnError() throws Exception {
        assertEquals("ok:got:GET:", fetch(base + "/echo"));
        assertEquals("ok:", fetch(base + "/empty"));
        assertEquals("error", fetch(base + "/missing"));
        // A URL without a scheme fails before any connection, and it is reported the same way as
        // the 404.
        assertEquals("error", fetch("no-scheme"));
    }

    @Test
    public void postSendsTheBodyAndReportsEachErrorCode() throws Exception {
        assertEquals("ok:got:POST:a=1&b=2", post(base + "/echo", "a=1&b=2"));
        // Error codes as the test expects them: 1 for a URL that can't be used, 2 for a 404 reply,
        // 3 for a 200 reply with an empty body.
        assertEquals("error 1", post("no-scheme", "x"));
        assertEquals("error 2", post(base + "/missing", "x"));
        assertEquals("error 3", post(base + "/empty", "x"));
    }
}
