/*
 * Stand-in for the app's backend server (part of StandInServer): one request and its reply.
 * Wraps the JDK HttpExchange with what the stand-in's services need: the path split into
 * segments, the query and the raw body, and replies as XML, JSON, HTML or bytes.
 */
package tw.com.renberio.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** One request to the stand-in server, and the means to answer it. */
public final class Exchange {
    private final HttpExchange exchange;
    private final String[] segments;
    private final Map<String, String> query;
    private byte[] body;

    Exchange(HttpExchange exchange) {
        this.exchange = exchange;
        String path = exchange.getRequestURI().getPath();
        String trimmed = path.replaceAll("^/+|/+$", "");
        this.segments = trimmed.isEmpty() ? new String[0] : trimmed.split("/+");
        this.query = parseQuery(exchange.getRequestURI().getRawQuery());
    }

    /** Splits {@code a=1&b=2}, each value URL-decoded (UTF-8). */
    static Map<String, String> parseQuery(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null || raw.isEmpty())
            return result;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                result.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IllegalArgumentException | IOException e) {
                result.put(key, value);
            }
        }
        return result;
    }

    public String method() {
        return exchange.getRequestMethod();
    }

    /** The path's segments without empty ones: "/member/M1/photo" gives member, M1, photo. */
    public String[] segments() {
        return segments;
    }

    /** A query value (URL-decoded), or "" when absent. */
    public String query(String key) {
        String value = query.get(key);
        return value == null ? "" : value;
    }

    /** "http://host:port" as the client named this server. */
    public String base() {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null)
            host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        return "http://" + host;
    }

    /** The request body as it came, UTF-8. */
    public String body() throws IOException {
        if (body == null) {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            body = out.toByteArray();
        }
        return new String(body, StandardCharsets.UTF_8);
    }

    /**
     * The body read as {@code key=value} pairs, split on {@code separator} and on each pair's first
     * '='; values are taken raw (a '+' stays a '+').
     */
    public Map<String, String> bodyPairs(char separator) throws IOException {
        Map<String, String> result = new HashMap<>();
        for (String pair : body().split(java.util.regex.Pattern.quote(String.valueOf(separator)))) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                result.put(pair.substring(0, eq).trim(), pair.substring(eq + 1));
        }
        return result;
    }

    public void send(int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (bytes.length == 0) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    public void xml(String xml) throws IOException {
        send(200, "text/xml; charset=utf-8",
                ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8));
    }

    public void json(String json) throws IOException {
        send(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    public void html(int status, String title, String bodyHtml) throws IOException {
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escape(title)
                + "</title></head><body>\n<h1>" + escape(title) + "</h1>\n" + bodyHtml + "\n</body></html>\n";
        send(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    public void notFound() throws IOException {
        html(404, "Not found", "<p>" + escape(exchange.getRequestURI().toString()) + "</p>");
    }

    public void badMethod() throws IOException {
        exchange.getResponseHeaders().set("Allow", "GET, POST");
        send(405, "text/plain; charset=utf-8", "method not allowed".getBytes(StandardCharsets.UTF_8));
    }

    /** XML/HTML text escape. */
    public static String escape(String s) {
        if (s == null)
            return "";
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /** {@code <name>text</name>}, text escaped. */
    public static String element(String name, Object text) {
        return "<" + name + ">" + escape(text == null ? "" : String.valueOf(text)) + "</" + name + ">";
    }
}
