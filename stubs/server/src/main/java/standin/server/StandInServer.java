// Stand-in for the app's backend server: a local HTTP server on 127.0.0.1 (base endpoints, /chat/, /media/).
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves every endpoint the app calls, from one in-memory {@link Model}. Start it in-process with
 * {@link #start(int, Path)} (port 0 = a free port) or as a program: {@code StandInServer [port] [seedFile]}.
 */
public final class StandInServer {
    /** Paths answered without identifying the caller (pictures; media loaders send no app headers). */
    private static final Set<String> ANONYMOUS = Set.of("ava.php", "bg.php", "thumb.php");

    private final HttpServer http;
    private final ExecutorService pool;
    private final Model model;
    private final Api api;
    private final Chat chat;

    private StandInServer(HttpServer http, ExecutorService pool, Model model) {
        this.http = http;
        this.pool = pool;
        this.model = model;
        this.api = new Api(model);
        this.chat = new Chat(model);
    }

    /** Starts on 127.0.0.1:port (0 = any free port), seeded from the file when it is not null. */
    public static StandInServer start(int port, Path seedOrNull) {
        Model model = new Model();
        HttpServer http;
        try {
            if (seedOrNull != null) model.seed(seedOrNull);
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        StandInServer s = new StandInServer(http, pool, model);
        http.createContext("/", s::serve);
        http.setExecutor(pool);
        http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public String chatBaseUrl() {
        return baseUrl() + "/chat";
    }

    public Model model() {
        return model;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    private void serve(HttpExchange ex) throws IOException {
        Resp resp;
        String range = ex.getRequestHeaders().getFirst("Range");
        try {
            Req r = new Req(ex, port());
            resp = route(r);
        } catch (RuntimeException e) {
            e.printStackTrace();
            resp = new Resp(500, "application/json; charset=utf-8",
                    Json.write(Json.obj("status", "ERROR", "error", String.valueOf(e))).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        write(ex, resp, range);
    }

    private Resp route(Req r) {
        synchronized (model) {
            if (r.path.startsWith("media/")) {
                Model.Media md = model.media.get(r.path.substring(6));
                return md == null ? Resp.notFound() : Resp.bytes(md.mime, md.data);
            }
            if (!Api.PATHS.contains(r.path) && !Chat.PATHS.contains(r.path)) return Resp.notFound();
            Model.User me = ANONYMOUS.contains(r.path) ? null : model.identify(r.header("token"), r.header("device-id"));
            Resp resp = r.path.startsWith("chat/") ? chat.handle(r, me) : api.handle(r, me == null ? new Model.User() : me);
            return resp == null ? Resp.notFound() : resp;
        }
    }

    /** Writes the answer; media honours a single "bytes=a-b" Range (video players ask for parts). */
    private static void write(HttpExchange ex, Resp resp, String range) throws IOException {
        byte[] body = resp.body;
        int status = resp.status;
        ex.getResponseHeaders().set("Content-Type", resp.type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        boolean media = !resp.type.startsWith("application/json") && !resp.type.startsWith("text/");
        if (media) ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        int from = 0, to = body.length - 1;
        if (media && status == 200 && range != null && range.startsWith("bytes=") && !range.contains(",")) {
            try {
                String[] p = range.substring(6).split("-", -1);
                if (p[0].isEmpty()) from = Math.max(0, body.length - Integer.parseInt(p[1]));
                else {
                    from = Integer.parseInt(p[0]);
                    if (!p[1].isEmpty()) to = Math.min(to, Integer.parseInt(p[1]));
                }
                if (from > to || from >= body.length) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                    ex.sendResponseHeaders(416, -1);
                    ex.close();
                    return;
                }
                status = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            } catch (NumberFormatException e) {
                from = 0;
                to = body.length - 1;
            }
        }
        int len = to - from + 1;
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : (len == 0 ? -1 : len));
        if (!head && len > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body, from, len);
            }
        }
        ex.close();
    }

    /** Args: [port] [seedFile]. Prints the base URLs and keeps running. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path seed = args.length > 1 ? Path.of(args[1]) : null;
        StandInServer s = start(port, seed);
        System.out.println("baseUrl=" + s.baseUrl());
        System.out.println("chatBaseUrl=" + s.chatBaseUrl());
    }
}
