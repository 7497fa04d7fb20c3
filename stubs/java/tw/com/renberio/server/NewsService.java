package tw.com.renberio.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Part of the stand-in for the app's backend (not the real server): the ICRT news lists and news
 * downloads, served from the sample news under {@code stubs/content/news/<yyyy>/<id>/}. Each news
 * folder holds the news files as they lie on the device after download and unzip ({@code <id>.syd}
 * in the reader's format, {@code <id>.mp3}) and {@code news.properties}, whose keys are the
 * element names of the app's NewsListHandler ({@code trial=true} offers a trial copy). The news id
 * is the folder name and ends in the news date, YYYYMMDD.
 *
 * <p>{@code GET /icrt/news_list?month=YYYYMM} answers the month's list in the XML that
 * NewsListHandler reads: every news whose date falls in that month, and a totalCount that is the
 * number of news once the month is over and 0 while it still runs (the app caches a month with a
 * count above 0 as complete and does not fetch it again).
 *
 * <p>{@code GET /icrt/news_file?id=<id>} answers a zip of the news files (news.properties left
 * out), flat, to be unpacked into a folder {@code <id>}. {@code id=<id>_50} asks for the trial copy:
 * the same files named {@code <id>_50.*}, only for news offered as trial.
 */
public class NewsService {

    public static final String LIST_PATH = "/icrt/news_list";
    public static final String FILE_PATH = "/icrt/news_file";

    private static final String PROPERTIES = "news.properties";
    private static final String TRIAL_SUFFIX = "_50";
    private static final Pattern MONTH = Pattern.compile("(\\d{4})(\\d{2})");
    private static final Pattern NEWS_ID = Pattern.compile("([A-Za-z0-9]*((\\d{4})\\d{2})\\d{2})(" + TRIAL_SUFFIX + ")?");

    private final File newsRoot;

    /** @param newsRoot the folder holding the year folders, {@code stubs/content/news} */
    public NewsService(File newsRoot) {
        this.newsRoot = newsRoot;
    }

    public void register(HttpServer server) {
        server.createContext(LIST_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleList(exchange);
            }
        });
        server.createContext(FILE_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleFile(exchange);
            }
        });
    }

    private void handleList(HttpExchange exchange) throws IOException {
        String month = queryParameter(exchange, "month");
        Matcher matcher = (month != null) ? MONTH.matcher(month) : null;
        if (!"GET".equals(exchange.getRequestMethod()) || matcher == null || !matcher.matches()
                || Integer.parseInt(matcher.group(2)) < 1 || Integer.parseInt(matcher.group(2)) > 12) {
            send(exchange, 400, "text/plain", "month=YYYYMM expected".getBytes(StandardCharsets.UTF_8));
            return;
        }

        List<String> ids = new ArrayList<String>();
        StringBuilder entries = new StringBuilder();
        for (File folder : newsFolders(matcher.group(1))) {
            Matcher idMatcher = NEWS_ID.matcher(folder.getName());
            if (idMatcher.matches() && idMatcher.group(4) == null && idMatcher.group(2).equals(month)) {
                Properties properties = readProperties(folder);
                if (properties == null)
                    continue;
                ids.add(folder.getName());
                entries.append("  <news><newsId>").append(folder.getName()).append("</newsId><trial>")
                        .append(Boolean.parseBoolean(properties.getProperty("trial", "false").trim()))
                        .append("</trial></news>\n");
            }
        }

        YearMonth requested = YearMonth.of(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)));
        int totalCount = requested.isBefore(YearMonth.now()) ? ids.size() : 0;

        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<newsList month=\"" + month + "\">\n"
                + "  <totalCount>" + totalCount + "</totalCount>\n" + entries + "</newsList>\n";
        send(exchange, 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private void handleFile(HttpExchange exchange) throws IOException {
        String id = queryParameter(exchange, "id");
        Matcher matcher = (id != null) ? NEWS_ID.matcher(id) : null;
        if (!"GET".equals(exchange.getRequestMethod()) || matcher == null || !matcher.matches()) {
            send(exchange, 400, "text/plain", "id=<news id> expected".getBytes(StandardCharsets.UTF_8));
            return;
        }

        String newsId = matcher.group(1);
        boolean trialCopy = matcher.group(4) != null;
        File folder = new File(new File(newsRoot, matcher.group(3)), newsId);
        Properties properties = folder.isDirectory() ? readProperties(folder) : null;
        if (properties == null || (trialCopy && !Boolean.parseBoolean(properties.getProperty("trial", "false").trim()))) {
            send(exchange, 404, "text/plain", ("no such news: " + id).getBytes(StandardCharsets.UTF_8));
            return;
        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(buffer);
        File[] files = folder.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (!file.isFile() || file.getName().equals(PROPERTIES))
                continue;
            // A trial copy carries its own id in its file names, since the app opens <id>/<id>.syd.
            String name = file.getName();
            if (name.startsWith(newsId))
                name = id + name.substring(newsId.length());
            zip.putNextEntry(new ZipEntry(name));
            zip.write(Files.readAllBytes(file.toPath()));
            zip.closeEntry();
        }
        zip.close();
        send(exchange, 200, "application/zip", buffer.toByteArray());
    }

    private List<File> newsFolders(String year) {
        File[] folders = new File(newsRoot, year).listFiles();
        List<File> list = new ArrayList<File>();
        if (folders != null) {
            Arrays.sort(folders);
            for (File folder : folders) {
                if (folder.isDirectory())
                    list.add(folder);
            }
        }
        return list;
    }

    private static Properties readProperties(File folder) throws IOException {
        File file = new File(folder, PROPERTIES);
        if (!file.isFile())
            return null;
        Properties properties = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        return properties;
    }

    private static String queryParameter(HttpExchange exchange, String name) throws UnsupportedEncodingException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null)
            return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(name))
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(body);
        } finally {
            out.close();
        }
    }
}
