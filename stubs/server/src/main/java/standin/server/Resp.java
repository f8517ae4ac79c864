// Stand-in for the app's backend server: one HTTP answer (JSON, text, HTML or bytes).
package standin.server;

import java.nio.charset.StandardCharsets;

/** What a handler answers; StandInServer writes it out. */
public final class Resp {
    public final int status;
    public final String type;
    public final byte[] body;

    Resp(int status, String type, byte[] body) {
        this.status = status;
        this.type = type;
        this.body = body;
    }

    public static Resp json(Object v) {
        return new Resp(200, "application/json; charset=utf-8", Json.write(v).getBytes(StandardCharsets.UTF_8));
    }

    public static Resp text(String s) {
        return new Resp(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    public static Resp html(String s) {
        return new Resp(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    public static Resp bytes(String type, byte[] b) {
        return new Resp(200, type, b);
    }

    public static Resp notFound() {
        return new Resp(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }
}
