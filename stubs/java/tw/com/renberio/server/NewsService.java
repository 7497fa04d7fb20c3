/*
 * Stand-in for the app's backend server (part of StandInServer): the ICRT news lists and news
 * downloads, served from the sample news under stubs/content/news/<yyyy>/<id>/.
 */
package tw.com.renberio.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * ICRT news. Each news folder {@code <news>/<yyyy>/<id>/} holds the news files as they lie on the
 * device after download and unzip ({@code <id>.syd} in PageStore's format, {@code <id>.mp3}) and
 * {@code news.properties}, whose keys are the element names of the app's NewsListHandler
 * ({@code trial=true} offers a trial copy). The news id is the folder name and ends in the news
 * date, YYYYMMDD.
 *
 * <p>{@code GET /icrt/news_list?month=YYYYMM} (url_get_icrt_news_list) answers the month's list in the
 * XML that NewsListHandler reads: every news dated in that month, and a totalCount that is the
 * number of news once the month is over and 0 while it still runs (the app caches a month with a
 * count above 0 as complete and does not fetch it again).
 *
 * <p>{@code GET /icrt/news_file?id=<id>} (url_download_icrt_file) answers a zip of the news files
 * (news.properties left out), flat, to be unpacked into a folder {@code <id>}. The id
 * {@code <id>_50} asks for the trial copy: the same files named {@code <id>_50.*}, only for news
 * offered as trial.
 *
 * <p>{@code GET /icrt/search?q=<text>} (url_search_icrt_news) answers the news articles holding the
 * text (see {@link #search}).
 */
public final class NewsService {

    private static final String TRIAL_SUFFIX = "_50";
    private static final Pattern MONTH = Pattern.compile("(\\d{4})(0[1-9]|1[0-2])");
    private static final Pattern NEWS_ID = Pattern.compile("([A-Za-z0-9]*((\\d{4})\\d{2})\\d{2})(" + TRIAL_SUFFIX + ")?");

    private final File newsDir;

    /** @param newsDir the folder of the year folders (stubs/content/news) */
    public NewsService(File newsDir) {
        this.newsDir = newsDir;
    }

    public void register(HttpServer server) {
        server.createContext("/icrt/news_list", handler("list"));
        server.createContext("/icrt/news_file", handler("file"));
        server.createContext("/icrt/search", handler("search"));
    }

    private HttpHandler handler(final String kind) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Exchange ex = new Exchange(exchange);
                try {
                    if (!"GET".equals(ex.method()))
                        ex.badMethod();
                    else if ("list".equals(kind))
                        list(ex);
                    else if ("search".equals(kind))
                        search(ex);
                    else
                        download(ex);
                } catch (RuntimeException | IOException e) {
                    e.printStackTrace();
                    ex.send(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                }
            }
        };
    }

    private void list(Exchange ex) throws IOException {
        String month = ex.query("month");
        Matcher m = MONTH.matcher(month);
        if (ex.segments().length != 2 || !m.matches()) {
            ex.send(400, "text/plain; charset=utf-8", "month=YYYYMM expected".getBytes(StandardCharsets.UTF_8));
            return;
        }

        StringBuilder entries = new StringBuilder();
        int count = 0;
        File[] folders = new File(newsDir, m.group(1)).listFiles(File::isDirectory);
        if (folders == null)
            folders = new File[0];
        Arrays.sort(folders);
        for (File folder : folders) {
            Matcher id = NEWS_ID.matcher(folder.getName());
            Properties p = load(folder);
            if (p == null || !id.matches() || id.group(4) != null || !id.group(2).equals(month))
                continue;
            entries.append("  <news>").append(Exchange.element("newsId", folder.getName()))
                    .append(Exchange.element("trial", String.valueOf(isTrial(p)))).append("</news>\n");
            ++count;
        }

        YearMonth requested = YearMonth.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
        int totalCount = requested.isBefore(YearMonth.now()) ? count : 0;
        ex.xml("<newsList month=\"" + month + "\">\n  " + Exchange.element("totalCount", String.valueOf(totalCount))
                + "\n" + entries + "</newsList>\n");
    }

    private void download(Exchange ex) throws IOException {
        Matcher m = NEWS_ID.matcher(ex.query("id"));
        if (ex.segments().length != 2 || !m.matches()) {
            ex.send(400, "text/plain; charset=utf-8", "id=<news id> expected".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String requestedId = m.group(0);
        String newsId = m.group(1);
        File folder = new File(new File(newsDir, m.group(3)), newsId);
        Properties p = load(folder);
        if (p == null || (m.group(4) != null && !isTrial(p))) {
            ex.notFound();
            return;
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        File[] files = folder.listFiles(File::isFile);
        Arrays.sort(files);
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : files) {
                String name = file.getName();
                if (name.equals("news.properties"))
                    continue;
                // A trial copy carries its own id in its file names: the app opens <id>/<id>.syd.
                if (name.startsWith(newsId))
                    name = requestedId + name.substring(newsId.length());
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        ex.send(200, "application/zip", bytes.toByteArray());
    }

    /**
     * The articles whose sentences hold the text (original or translation, tags left out, case
     * ignored), newest news first, as
     * {@code <newsSearch><totalCount>n</totalCount><news><newsId/><trial/><title/><article/><sentence/></news>...</newsSearch>}:
     * one news element per article, with the news item's title (its first ITEM), the article's
     * title (the ITEM the sentence falls under, its "{...}" tag left out) and the first sentence
     * holding the text.
     */
    private void search(Exchange ex) throws IOException {
        String text = ex.query("q").trim().toLowerCase(Locale.ROOT);
        if (text.isEmpty()) {
            ex.send(400, "text/plain; charset=utf-8", "q=<text> expected".getBytes(StandardCharsets.UTF_8));
            return;
        }

        StringBuilder entries = new StringBuilder();
        int count = 0;
        File[] years = newsDir.listFiles(File::isDirectory);
        if (years == null)
            years = new File[0];
        Arrays.sort(years, Collections.reverseOrder());
        for (File year : years) {
            File[] folders = year.listFiles(File::isDirectory);
            Arrays.sort(folders, Collections.reverseOrder());
            for (File folder : folders) {
                Properties p = load(folder);
                File script = new File(folder, folder.getName() + ".syd");
                if (p == null || !NEWS_ID.matcher(folder.getName()).matches() || !script.isFile())
                    continue;
                String title = null;
                String article = null;
                Set<String> found = new HashSet<String>();
                for (String line : Files.readAllLines(script.toPath(), StandardCharsets.UTF_8)) {
                    String[] f = line.split("\t", -1);
                    if (f[0].equals("ITEM") && f.length > 2) {
                        article = plain(f[2]).replaceFirst("^\\{[^}]*\\}", "");
                        title = (title == null) ? article : title;
                    } else if (f[0].equals("S") && f.length > 5 && article != null && !found.contains(article)
                            && (plain(f[4]).toLowerCase(Locale.ROOT).contains(text) || plain(f[5]).toLowerCase(Locale.ROOT).contains(text))) {
                        found.add(article);
                        entries.append("  <news>").append(Exchange.element("newsId", folder.getName()))
                                .append(Exchange.element("trial", String.valueOf(isTrial(p))))
                                .append(Exchange.element("title", title)).append(Exchange.element("article", article))
                                .append(Exchange.element("sentence", plain(f[4]))).append("</news>\n");
                        ++count;
                    }
                }
            }
        }
        ex.xml("<newsSearch>\n  " + Exchange.element("totalCount", String.valueOf(count)) + "\n" + entries + "</newsSearch>\n");
    }

    /** A script field as plain text: escapes undone, tags left out. */
    private static String plain(String field) {
        return field.replace("\\t", " ").replace("\\n", " ").replace("\\r", " ").replace("\\\\", "\\")
                .replaceAll("<[^>]*>", "").trim();
    }

    private static boolean isTrial(Properties p) {
        return Boolean.parseBoolean(p.getProperty("trial", "false").trim());
    }

    /** The folder's news.properties, or null when it is no news folder. */
    private static Properties load(File folder) throws IOException {
        File file = new File(folder, "news.properties");
        if (!file.isFile())
            return null;
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }
}
