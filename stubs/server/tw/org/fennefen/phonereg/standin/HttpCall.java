/*
 * Part of the stand-in for the servers the app calls over plain HTTP (payment, push, medicine search,
 * app store page): one such request as StandInServer hands it to a handler, and the reply helpers.
 */
package tw.org.fennefen.phonereg.standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** One plain HTTP call (JSON, form or page) to the stand-in server, and the reply helpers. */
public final class HttpCall {
    public final String method;
    public final String host;
    /** The raw path, e.g. "/PushService/api/ManPushNotice". */
    public final String path;
    /** The raw query string ("" when none). */
    public final String query;
    /** The body as UTF-8 text. */
    public final String body;
    private final Headers headers;

    HttpCall(String method, String host, String path, String query, byte[] body, Headers headers) {
        this.method = method;
        this.host = host;
        this.path = path;
        this.query = query == null ? "" : query;
        this.body = new String(body, StandardCharsets.UTF_8);
        this.headers = headers;
    }

    /** A request header ("" when absent). */
    public String header(String name) {
        String v = headers.getFirst(name);
        return v == null ? "" : v;
    }

    /** The decoded query parameters. */
    public Map<String, String> queryParams() {
        return decode(query);
    }

    /** A query parameter, else a form field of the body; "" when absent. */
    public String q(String name) {
        String v = queryParams().get(name);
        if (v == null && header("Content-Type").startsWith("application/x-www-form-urlencoded")) {
            v = form().get(name);
        }
        return v == null ? "" : v;
    }

    /** The body as url-encoded form fields. */
    public Map<String, String> form() {
        return decode(body);
    }

    /** The body parsed as JSON (JsonNull when empty or not JSON). */
    public JsonElement json() {
        try {
            JsonElement e = JsonParser.parseString(body);
            return e == null ? JsonNull.INSTANCE : e;
        } catch (RuntimeException e) {
            return JsonNull.INSTANCE;
        }
    }

    /** A field of a JSON object body as text ("" when absent). */
    public String jsonField(String name) {
        JsonElement e = json();
        return e.isJsonObject() ? StandInServer.str(e.getAsJsonObject().get(name)) : "";
    }

    private static Map<String, String> decode(String s) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (s == null || s.isEmpty()) {
            return m;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                m.put(k, v);
            }
        }
        return m;
    }

    // ------------------------------------------------------------------ replies

    /** What a route answers. */
    public static final class Reply {
        public final int status;
        public final String contentType;
        public final String body;

        public Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body == null ? "" : body;
        }
    }

    /** 200 with JSON: a JsonElement as it is, a String as already-made JSON, anything else through Gson. */
    public static Reply json(Object value) {
        String text;
        if (value instanceof JsonElement) {
            text = value.toString();
        } else if (value instanceof String) {
            text = (String) value;
        } else {
            text = new Gson().toJson(value);
        }
        return new Reply(200, "application/json; charset=utf-8", text);
    }

    /** 200 with an HTML page. */
    public static Reply html(String page) {
        return new Reply(200, "text/html; charset=utf-8", page);
    }

    /** 200 with a body of the given type. */
    public static Reply text(String contentType, String body) {
        return new Reply(200, contentType, body);
    }

    /** Any status with a plain-text body. */
    public static Reply status(int status, String body) {
        return new Reply(status, "text/plain; charset=utf-8", body);
    }
}
