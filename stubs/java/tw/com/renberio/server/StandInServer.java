/*
 * Stand-in for the app's backend server (members, study-record sync, server time, store
 * catalogue, covers, downloads, vocabulary statistics, messages, recommended apps, receipt
 * checks), which can't be reached from here. A JDK HttpServer on 127.0.0.1 (port 8765, the one
 * src/main/res/values/server.xml names); the app's url_* templates point at it. It works from
 * what it stores: members and their sync state in memory, sample content under stubs/content
 * (books, statistics, messages, apps). It knows no paid purchase token, so it refuses every
 * receipt.
 *
 * Start alone: mvn -q compile exec:java  (or: java -cp target/classes:<sqlite-jdbc jar>
 * tw.com.renberio.server.StandInServer [port] [content folder]).
 */
package tw.com.renberio.server;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The stand-in backend server. */
public final class StandInServer {
    /** The port the app's string resources name. */
    public static final int PORT = 8765;

    private final HttpServer server;
    private final ExecutorService executor;
    private final File contentDir;
    private final MemberService members;
    private final StoreService store;

    private StandInServer(int port, File contentDir) throws IOException {
        this.contentDir = contentDir;
        this.store = new StoreService(contentDir);
        // the word list of the dictionary the app ships, beside stubs/content
        this.members = new MemberService(new File(contentDir, "../../src/main/assets/renberio_word.db"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            Exchange ex = new Exchange(exchange);
            try {
                route(ex);
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                ex.send(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        registerServices();
    }

    /** Other helpers' services, one line each (each a class of this package). */
    private void registerServices() {
        new NewsService(new File(contentDir, "news")).register(server); // ICRT news lists and files
    }

    /** Starts the server on 127.0.0.1:port with the sample content under stubs/content. */
    public static StandInServer start(int port) throws IOException {
        return start(port, defaultContentDir());
    }

    /** Starts the server on 127.0.0.1:port with the sample content of contentDir. */
    public static StandInServer start(int port, File contentDir) throws IOException {
        StandInServer s = new StandInServer(port, contentDir);
        s.server.start();
        return s;
    }

    /** Stops at once; the port is free when this returns. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** For services added by registerServices: serves path (and below it) with handler. */
    public void addContext(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    /** The sample content folder (books/, statistics/, messages/, apps/, and others' folders). */
    public File contentDir() {
        return contentDir;
    }

    /** The member store, for tests that set up members directly. */
    public MemberService members() {
        return members;
    }

    /** stubs/content under the working folder or a folder above it (system property standin.content wins). */
    static File defaultContentDir() {
        String given = System.getProperty("standin.content");
        if (given != null)
            return new File(given);
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (dir != null) {
            File candidate = new File(dir, "stubs/content");
            if (candidate.isDirectory())
                return candidate;
            dir = dir.getParentFile();
        }
        return new File("stubs/content");
    }

    private void route(Exchange ex) throws IOException {
        if (members.handle(ex) || store.handle(ex, members))
            return;
        String[] s = ex.segments();
        String first = s.length > 0 ? s[0] : "";
        if (s.length == 0) {
            ex.html(200, "MeBook", "<p>The stand-in server of the MeBook app.</p>");
        } else if (s.length == 1 && first.equals("terms")) {
            ex.html(200, "Terms of service", "<p>Accounts on this stand-in server live in its memory only"
                    + " and end when it stops.</p>");
        } else if (s.length == 1 && first.equals("time")) {
            ex.json("{\"epochtime\": " + (System.currentTimeMillis() / 1000L) + "}");
        } else if (s.length == 2 && first.equals("receipt") && s[1].equals("verify")) {
            verifyReceipt(ex);
        } else if (s.length == 1 && first.equals("messages")) {
            messages(ex);
        } else if (first.equals("apps")) {
            apps(ex, s);
        } else {
            ex.notFound();
        }
    }

    /** POST subid=&token=: no purchase token is known here, so each is refused (resultCode 1; 2 when incomplete). */
    private void verifyReceipt(Exchange ex) throws IOException {
        if (!"POST".equals(ex.method())) {
            ex.badMethod();
            return;
        }
        Map<String, String> form = ex.bodyPairs('&');
        if (form.getOrDefault("subid", "").isEmpty() || form.getOrDefault("token", "").isEmpty())
            ex.json("{\"resultCode\": 2, \"message\": \"subid and token are required\"}");
        else
            ex.json("{\"resultCode\": 1, \"message\": \"unknown purchase token\"}");
    }

    /**
     * messages?app=&after=: the messages of <content>/messages/<yyyyMMddHHmmss>.txt newer than
     * after, as XML <messages><receiveDate/><message/>...</messages>; receiveDate is the newest
     * date sent (or after, when nothing is new).
     */
    private void messages(Exchange ex) throws IOException {
        String after = ex.query("after").matches("\\d{14}") ? ex.query("after") : "";
        File[] files = new File(contentDir, "messages").listFiles((d, name) -> name.matches("\\d{14}\\.txt"));
        if (files == null)
            files = new File[0];
        Arrays.sort(files);
        StringBuilder list = new StringBuilder();
        String newest = after;
        for (File f : files) {
            String date = f.getName().substring(0, 14);
            if (date.compareTo(after) <= 0)
                continue;
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
            list.append(Exchange.element("message", text)).append('\n');
            newest = date;
        }
        ex.xml("<messages>" + Exchange.element("receiveDate", newest) + "\n" + list + "</messages>\n");
    }

    /**
     * apps/recommended: <content>/apps/<id>.properties (title, package, trialPackage, description)
     * as XML <apps><app><title/><iconUrl/><introUrl/><purchaseUrl/><trialUrl/></app>...</apps>;
     * apps/<id>/icon.png and apps/<id>/intro serve the icon and the introduction page.
     */
    private void apps(Exchange ex, String[] s) throws IOException {
        File dir = new File(contentDir, "apps");
        if (s.length == 2 && s[1].equals("recommended")) {
            File[] files = dir.listFiles((d, name) -> name.endsWith(".properties"));
            if (files == null)
                files = new File[0];
            Arrays.sort(files);
            StringBuilder xml = new StringBuilder("<apps>\n");
            for (File f : files) {
                String id = f.getName().substring(0, f.getName().length() - ".properties".length());
                Properties p = load(f);
                String base = ex.base() + "/apps/" + id;
                xml.append("<app>").append(Exchange.element("title", p.getProperty("title", id)))
                        .append(Exchange.element("iconUrl", base + "/icon.png"))
                        .append(Exchange.element("introUrl", base + "/intro"))
                        .append(Exchange.element("purchaseUrl", playUrl(p.getProperty("package"))))
                        .append(Exchange.element("trialUrl", playUrl(p.getProperty("trialPackage"))))
                        .append("</app>\n");
            }
            ex.xml(xml.append("</apps>\n").toString());
            return;
        }
        File f = s.length == 3 ? new File(dir, s[1] + ".properties") : null;
        if (f == null || !f.isFile()) {
            ex.notFound();
        } else if (s[2].equals("icon.png")) {
            ex.send(200, "image/png", Png.solid(64, 64, s[1].hashCode()));
        } else if (s[2].equals("intro")) {
            Properties p = load(f);
            ex.html(200, p.getProperty("title", s[1]), "<p>" + Exchange.escape(p.getProperty("description", "")) + "</p>");
        } else {
            ex.notFound();
        }
    }

    private static String playUrl(String packageName) {
        if (packageName == null || packageName.trim().isEmpty())
            return "";
        return "https://play.google.com/store/apps/details?id=" + packageName.trim();
    }

    private static Properties load(File file) throws IOException {
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    /** Arguments: [port] [content folder]. Runs until the process ends. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        File content = args.length > 1 ? new File(args[1]) : defaultContentDir();
        start(port, content);
        System.out.println(String.format(Locale.ROOT, "Stand-in server on http://127.0.0.1:%d/ (content: %s)",
                port, content.getAbsolutePath()));
        Thread.currentThread().join();
    }
}
