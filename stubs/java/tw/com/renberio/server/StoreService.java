/*
 * Stand-in for the app's backend server (part of StandInServer): the store.
 * Builds the catalogue from the sample books in <content>/books/<bookId>/book.properties (keys are
 * the catalogue's element names: bid, bookName, sku, Delivery-ID, bookVersion, eBookType,
 * eBookTypeUser, vocnumber, trial, hasTrial; a season's episode also names its season with
 * dramaID, dramaName, dramaEpisodeNo, dramaDone), serves covers, description pages, the
 * vocabulary statistics (<content>/statistics/<bookId>.properties: wf, gept, ceec, toeic, the
 * number of the book's words at each level, comma-separated) and each book's download: its
 * folder zipped as it is, without book.properties, each .sql file built into the .sqlite of the
 * same name. A trial copy, {@code <bookId>_50}, is served as its book's download when the book offers one.
 */
package tw.com.renberio.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The store's catalogue, covers, pages, statistics and downloads. */
public final class StoreService {
    /** The one store this server keeps (the app's store_id). */
    public static final String STORE_ID = "MB";

    /** The catalogue's element names for a book, in the order they are written. */
    static final String[] BOOK_KEYS = {"bid", "bookName", "sku", "Delivery-ID", "bookVersion", "eBookType",
            "eBookTypeUser", "vocnumber", "trial", "hasTrial"};
    static final String[] DRAMA_KEYS = {"dramaID", "dramaName", "dramaEpisodeNo", "dramaDone"};

    private final File booksDir;
    private final File statisticsDir;

    StoreService(File contentDir) {
        this.booksDir = new File(contentDir, "books");
        this.statisticsDir = new File(contentDir, "statistics");
    }

    /** Every sample book's catalogue entry, by folder name order; bid defaults to the folder name. */
    List<Properties> books() throws IOException {
        List<Properties> result = new ArrayList<>();
        File[] dirs = booksDir.listFiles(File::isDirectory);
        if (dirs == null)
            return result;
        Arrays.sort(dirs);
        for (File dir : dirs) {
            File file = new File(dir, "book.properties");
            if (!file.isFile())
                continue;
            Properties p = load(file);
            if (p.getProperty("bid", "").isEmpty())
                p.setProperty("bid", dir.getName());
            p.setProperty("folder", dir.getName());
            result.add(p);
        }
        return result;
    }

    private static Properties load(File file) throws IOException {
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    private Properties book(String bookId) throws IOException {
        for (Properties p : books())
            if (p.getProperty("bid").equalsIgnoreCase(bookId))
                return p;
        return null;
    }

    /** Handles /store/..., /covers/..., /download/book/...; false when the path is not the store's. */
    boolean handle(Exchange ex, MemberService members) throws IOException {
        String[] s = ex.segments();
        if (s.length == 2 && s[0].equals("covers")) {
            cover(ex, s[1]);
        } else if (s.length == 3 && s[0].equals("download") && s[1].equals("book")) {
            download(ex, s[2]);
        } else if (s.length == 4 && s[0].equals("store") && s[3].equals("description")) {
            description(ex, s[2], s[1].equals("movievoc"));
        } else if (s.length == 4 && s[0].equals("store") && s[1].equals("book") && s[3].equals("vocstatistics")) {
            vocStatistics(ex, s[2], members);
        } else if (s.length == 3 && s[0].equals("store")) {
            catalogue(ex, s[1], s[2]);
        } else {
            return false;
        }
        return true;
    }

    /** items (POST "ID1,ID2"), category?name=, search?keyword=, movies?type=, episodes?drama=. */
    private void catalogue(Exchange ex, String storeId, String list) throws IOException {
        List<Properties> all = STORE_ID.equalsIgnoreCase(storeId) ? books() : new ArrayList<>();
        List<Properties> chosen = new ArrayList<>();
        Map<String, Properties> dramas = new LinkedHashMap<>();
        switch (list) {
            case "items": {
                if (!"POST".equals(ex.method())) {
                    ex.badMethod();
                    return;
                }
                Set<String> ids = new HashSet<>();
                for (String id : ex.body().split(","))
                    if (!id.trim().isEmpty())
                        ids.add(id.trim().toUpperCase(Locale.ROOT));
                for (Properties p : all)
                    if (ids.contains(p.getProperty("bid").toUpperCase(Locale.ROOT)))
                        chosen.add(p);
                break;
            }
            case "category":
                for (Properties p : all)
                    if (p.getProperty("eBookTypeUser", "").equalsIgnoreCase(ex.query("name")))
                        chosen.add(p);
                break;
            case "search": {
                String keyword = ex.query("keyword").toLowerCase(Locale.ROOT).trim();
                if (keyword.isEmpty())
                    break;
                for (Properties p : all)
                    if (p.getProperty("bookName", "").toLowerCase(Locale.ROOT).contains(keyword)
                            || p.getProperty("bid").toLowerCase(Locale.ROOT).contains(keyword))
                        chosen.add(p);
                break;
            }
            case "movies":
                // a season is listed once, as a drama; books of no season are listed themselves
                for (Properties p : all) {
                    if (!p.getProperty("eBookTypeUser", "").equalsIgnoreCase(ex.query("type")))
                        continue;
                    String drama = p.getProperty("dramaID", "");
                    if (drama.isEmpty())
                        chosen.add(p);
                    else if (!dramas.containsKey(drama))
                        dramas.put(drama, p);
                }
                break;
            case "episodes":
                for (Properties p : all)
                    if (p.getProperty("dramaID", "").equalsIgnoreCase(ex.query("drama")))
                        chosen.add(p);
                break;
            default:
                ex.notFound();
                return;
        }
        StringBuilder xml = new StringBuilder("<catalog>\n");
        xml.append(Exchange.element("currentDate", new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date())))
                .append('\n').append(Exchange.element("picurl", ex.base() + "/covers/")).append('\n');
        for (Properties p : chosen) {
            xml.append("<eBook>");
            for (String key : BOOK_KEYS)
                if (p.getProperty(key) != null)
                    xml.append(Exchange.element(key, p.getProperty(key)));
            xml.append("</eBook>\n");
        }
        for (Properties p : dramas.values()) {
            xml.append("<drama>");
            for (String key : DRAMA_KEYS)
                if (p.getProperty(key) != null)
                    xml.append(Exchange.element(key, p.getProperty(key)));
            xml.append("</drama>\n");
        }
        ex.xml(xml.append("</catalog>\n").toString());
    }

    /** covers/<id>.png: a cover for each book and each season the store has. */
    private void cover(Exchange ex, String file) throws IOException {
        if (!file.toLowerCase(Locale.ROOT).endsWith(".png")) {
            ex.notFound();
            return;
        }
        String id = file.substring(0, file.length() - 4);
        for (Properties p : books()) {
            if (p.getProperty("bid").equalsIgnoreCase(id) || p.getProperty("dramaID", "").equalsIgnoreCase(id)) {
                ex.send(200, "image/png", Png.solid(120, 160, id.toUpperCase(Locale.ROOT).hashCode()));
                return;
            }
        }
        ex.notFound();
    }

    private void description(Exchange ex, String bookId, boolean movieVocabulary) throws IOException {
        Properties p = book(bookId);
        if (p == null) {
            ex.notFound();
            return;
        }
        StringBuilder body = new StringBuilder();
        body.append("<p>").append(Exchange.escape(p.getProperty("eBookTypeUser", ""))).append("</p>\n");
        body.append("<p>Words: ").append(Exchange.escape(p.getProperty("vocnumber", "0"))).append("</p>\n");
        if (!p.getProperty("dramaName", "").isEmpty())
            body.append("<p>Season: ").append(Exchange.escape(p.getProperty("dramaName"))).append("</p>\n");
        if (Boolean.parseBoolean(p.getProperty("hasTrial", "false")))
            body.append("<p>A trial copy is offered.</p>\n");
        if (movieVocabulary)
            body.append("<p>Vocabulary of the film's dialogue.</p>\n");
        ex.html(200, p.getProperty("bookName", bookId), body.toString());
    }

    /**
     * XML <vocStatistics>: status 0 OK, 1 no such book, 2 no such member, 3 no statistics for the
     * book; vocTotal/vocDone, wf/gept/ceec/toeic and their Done lists, remember (8 familiarity levels).
     * The member's done counts are the ones stored for the member (none are recorded yet: zero).
     */
    private void vocStatistics(Exchange ex, String bookId, MemberService members) throws IOException {
        Properties p = book(bookId);
        String uid = ex.query("uid");
        File file = new File(statisticsDir, bookId.toUpperCase(Locale.ROOT) + ".properties");
        int status;
        Properties stats = null;
        if (p == null)
            status = 1;
        else if (!uid.isEmpty() && members.find(uid) == null)
            status = 2;
        else if (!file.isFile())
            status = 3;
        else {
            status = 0;
            stats = load(file);
        }
        StringBuilder xml = new StringBuilder("<vocStatistics>").append(Exchange.element("status", status));
        if (stats != null) {
            xml.append(Exchange.element("vocTotal", p.getProperty("vocnumber", "0").trim()))
                    .append(Exchange.element("vocDone", 0));
            String[][] lists = {{"wf", "8"}, {"gept", "3"}, {"ceec", "6"}, {"toeic", "1"}};
            for (String[] list : lists) {
                int size = Integer.parseInt(list[1]);
                xml.append(Exchange.element(list[0], counts(stats.getProperty(list[0], ""), size)))
                        .append(Exchange.element(list[0] + "Done", counts("", size)));
            }
            xml.append(Exchange.element("remember", counts("", 8)));
        }
        ex.xml(xml.append("</vocStatistics>\n").toString());
    }

    /** size comma-separated whole numbers from text, missing ones as 0. */
    private static String counts(String text, int size) {
        String[] parts = text.split(",");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < size; i++) {
            int value = 0;
            if (i < parts.length) {
                try {
                    value = Integer.parseInt(parts[i].trim());
                } catch (NumberFormatException e) {
                    value = 0;
                }
            }
            b.append(i == 0 ? "" : ",").append(value);
        }
        return b.toString();
    }

    private void download(Exchange ex, String bookId) throws IOException {
        Properties p = book(bookId);
        if (p == null && bookId.endsWith("_50")) {
            // a trial copy (<id>_50, as the app stores it) of a book that offers one
            p = book(bookId.substring(0, bookId.length() - 3));
            if (p != null && !Boolean.parseBoolean(p.getProperty("hasTrial", "false")))
                p = null;
        }
        if (p == null) {
            ex.notFound();
            return;
        }
        File dir = new File(booksDir, p.getProperty("folder"));
        ex.send(200, "application/zip", zip(dir.toPath()));
    }

    /** The folder's files as a zip (paths relative to it), book.properties left out, .sql built into .sqlite. */
    static byte[] zip(Path dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<Path> files = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(dir)) {
            walk.filter(Files::isRegularFile).sorted().forEach(files::add);
        }
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path file : files) {
                String name = dir.relativize(file).toString().replace(File.separatorChar, '/');
                if (name.equals("book.properties"))
                    continue;
                byte[] data;
                if (name.endsWith(".sql")) {
                    name = name.substring(0, name.length() - 4) + ".sqlite";
                    data = buildSqlite(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                } else {
                    data = Files.readAllBytes(file);
                }
                zip.putNextEntry(new ZipEntry(name));
                zip.write(data);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Runs an SQL script (schema and inserts) into a new SQLite file and returns its bytes. */
    static byte[] buildSqlite(String script) throws IOException {
        Path db = Files.createTempFile("standin", ".sqlite");
        try {
            Files.delete(db);
            try {
                Class.forName("org.sqlite.JDBC");
            } catch (ClassNotFoundException e) {
                throw new IOException("sqlite-jdbc is not on the class path", e);
            }
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db);
                 Statement st = c.createStatement()) {
                c.setAutoCommit(false);
                for (String sql : statements(script))
                    st.execute(sql);
                c.commit();
            } catch (SQLException e) {
                throw new IOException("cannot build the database: " + e.getMessage(), e);
            }
            return Files.readAllBytes(db);
        } finally {
            Files.deleteIfExists(db);
        }
    }

    /** Splits a script on ';' outside quotes and comments; a CREATE TRIGGER runs to its END;. */
    static List<String> statements(String script) {
        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int i = 0;
        int n = script.length();
        while (i < n) {
            char c = script.charAt(i);
            if (c == '-' && i + 1 < n && script.charAt(i + 1) == '-') {
                while (i < n && script.charAt(i) != '\n')
                    i++;
                continue;
            }
            if (c == '\'' || c == '"') {
                int end = i + 1;
                while (end < n) {
                    if (script.charAt(end) == c) {
                        if (end + 1 < n && script.charAt(end + 1) == c)
                            end += 2;
                        else
                            break;
                    } else {
                        end++;
                    }
                }
                current.append(script, i, Math.min(end + 1, n));
                i = end + 1;
                continue;
            }
            current.append(c);
            i++;
            if (c == ';') {
                String sql = current.toString().trim();
                String upper = sql.toUpperCase(Locale.ROOT);
                boolean trigger = upper.startsWith("CREATE TRIGGER") || upper.startsWith("CREATE TEMP TRIGGER");
                if (!trigger || upper.replaceAll("\\s+", " ").endsWith("END;")) {
                    if (sql.length() > 1)
                        result.add(sql);
                    current.setLength(0);
                }
            }
        }
        if (!current.toString().trim().isEmpty())
            result.add(current.toString().trim());
        return result;
    }
}
