// Stand-in for the app's backend server: one parsed HTTP request (query, urlencoded or multipart body).
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A request as the handlers see it: path, parameters from query and body, uploaded files, headers. */
public final class Req {
    /** One uploaded file of a multipart body. */
    public static final class Upload {
        public final String fileName;
        public final String contentType;
        public final byte[] data;

        Upload(String fileName, String contentType, byte[] data) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    public final String method;
    /** Path without the leading slash, e.g. "dolike.php" or "chat/send.php". */
    public final String path;
    public final Map<String, List<String>> params = new HashMap<>();
    public final Map<String, Upload> files = new HashMap<>();
    final HttpExchange ex;
    /** http://host:port the client used, for the absolute URLs handed out. */
    public final String base;

    Req(HttpExchange ex, int port) throws IOException {
        this.ex = ex;
        method = ex.getRequestMethod();
        String p = ex.getRequestURI().getRawPath();
        while (p.startsWith("/")) p = p.substring(1);
        path = decode(p);
        String host = ex.getRequestHeaders().getFirst("Host");
        base = "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + port : host);
        parseQuery(ex.getRequestURI().getRawQuery());
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0 && ct != null) {
            String lct = ct.toLowerCase();
            if (lct.startsWith("multipart/form-data")) parseMultipart(body, ct);
            else if (lct.startsWith("application/x-www-form-urlencoded"))
                parseQuery(new String(body, StandardCharsets.UTF_8));
        }
    }

    public String header(String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }

    /** First value of a parameter (query or body), or "" when absent. */
    public String p(String name) {
        List<String> l = params.get(name);
        return l == null || l.isEmpty() ? "" : l.get(0);
    }

    public boolean has(String name) {
        return params.containsKey(name);
    }

    public List<String> all(String name) {
        List<String> l = params.get(name);
        return l == null ? List.of() : l;
    }

    /** An integer parameter; def when absent or not a number. */
    public int i(String name, int def) {
        try {
            return Integer.parseInt(p(name).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private void add(String k, String v) {
        params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
    }

    private void parseQuery(String q) {
        if (q == null || q.isEmpty()) return;
        for (String part : q.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            add(decode(k), decode(v));
        }
    }

    /** URL-decodes leniently: raw UTF-8, spaces or stray '%' (some values are sent unencoded) pass as they are. */
    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private void parseMultipart(byte[] body, String ct) {
        String boundary = null;
        for (String part : ct.split(";")) {
            part = part.trim();
            if (part.toLowerCase().startsWith("boundary=")) {
                boundary = part.substring(9);
                if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1)
                    boundary = boundary.substring(1, boundary.length() - 1);
            }
        }
        if (boundary == null) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) break;
            int next = indexOf(body, delim, headEnd + 4);
            if (next < 0) break;
            int dataEnd = next;
            if (dataEnd >= 2 && body[dataEnd - 2] == '\r' && body[dataEnd - 1] == '\n') dataEnd -= 2;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            String name = null, fileName = null, type = "application/octet-stream";
            for (String line : head.split("\r\n")) {
                String l = line.toLowerCase();
                if (l.startsWith("content-disposition:")) {
                    name = attr(line, "name");
                    fileName = attr(line, "filename");
                } else if (l.startsWith("content-type:")) {
                    type = line.substring(13).trim();
                }
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(body, headEnd + 4, Math.max(0, dataEnd - headEnd - 4));
            if (name != null) {
                if (fileName != null) files.put(name, new Upload(fileName, type, data.toByteArray()));
                else add(name, data.toString(StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String line, String key) {
        for (String part : line.split(";")) {
            part = part.trim();
            if (part.startsWith(key + "=")) {
                String v = part.substring(key.length() + 1);
                if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
