/*
 * Stand-in of the app's shop server, for runs and tests on this machine (not the real server):
 * one request as a route sees it, with the helpers every route uses (parameters, the session's
 * user, refusals, JSON building). State in memory; written from the app's callers.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class Req {

    /**
     * Thrown by a route to answer with an error status and {"error": message}.
     */
    public static class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public final State state;
    public final State.Session session;
    final HttpExchange exchange;
    private final Matcher path;
    private final Map<String, List<String>> params = new LinkedHashMap<>();
    boolean answered;

    Req(State state, State.Session session, HttpExchange exchange, Matcher path) throws IOException {
        this.state = state;
        this.session = session;
        this.exchange = exchange;
        this.path = path;
        parse(exchange.getRequestURI().getRawQuery());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private void parse(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /**
     * Group i of the route's path pattern, URL-decoded ("+" is a space).
     */
    public String group(int i) {
        return decode(path.group(i));
    }

    /**
     * The first value of the query or form parameter, or null when absent.
     */
    public String param(String name) {
        List<String> values = params.get(name);
        return values == null ? null : values.get(0);
    }

    /**
     * Every value of a repeated parameter (ids=1&ids=2), empty when absent.
     */
    public List<String> params(String name) {
        List<String> values = params.get(name);
        return values == null ? Collections.<String>emptyList() : values;
    }

    /** The parameter as a number; null when absent or blank, 400 when not a number. */
    public Long longParam(String name) {
        String value = param(name);
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            throw refuse("参数错误：" + name);
        }
    }

    public Integer intParam(String name) {
        Long value = longParam(name);
        return value == null ? null : value.intValue();
    }

    /** "true"/"false"; null when absent or blank. */
    public Boolean boolParam(String name) {
        String value = param(name);
        return value == null || value.trim().isEmpty() ? null : Boolean.valueOf(value.trim());
    }

    public List<Long> longParams(String name) {
        List<Long> ids = new ArrayList<>();
        for (String value : params(name)) {
            try {
                ids.add(Long.valueOf(value.trim()));
            } catch (NumberFormatException e) {
                throw refuse("参数错误：" + name);
            }
        }
        return ids;
    }

    /** The logged-in user of this session, or null. */
    public JsonObject userOrNull() {
        return session.userId == null ? null : state.byId("users", session.userId);
    }

    /** The logged-in user (member or salesman); 403 with loginStatus: accessDenied when none. */
    public JsonObject user() {
        JsonObject user = userOrNull();
        if (user == null) {
            throw new HttpError(403, "请先登录");
        }
        return user;
    }

    /** The logged-in member; 403 otherwise. */
    public JsonObject member() {
        return role("member");
    }

    /** The logged-in salesman; 403 otherwise. */
    public JsonObject salesman() {
        return role("salesman");
    }

    private JsonObject role(String role) {
        JsonObject user = user();
        if (!role.equals(user.get("role").getAsString())) {
            throw new HttpError(403, "请先登录");
        }
        return user;
    }

    /** To throw: answers 400 {"error": message}, which the app shows. */
    public static HttpError refuse(String message) {
        return new HttpError(400, message);
    }

    /** To throw: answers 404, which the app shows as "request does not exist". */
    public static HttpError notFound() {
        return new HttpError(404, "请求的资源不存在");
    }

    /**
     * A JSON object from key, value pairs: obj("count", 0, "list", array). Values are turned into
     * JSON by Gson; null values are left out.
     */
    public static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                o.add((String) keysAndValues[i], GSON.toJsonTree(keysAndValues[i + 1]));
            }
        }
        return o;
    }

    /**
     * A copy of the named keys of a record; keys the record lacks are left out.
     */
    public static JsonObject pick(JsonObject record, String... keys) {
        JsonObject o = new JsonObject();
        for (String key : keys) {
            if (record.has(key)) {
                o.add(key, record.get(key).deepCopy());
            }
        }
        return o;
    }

    /**
     * Answers with a body that is not JSON (an image, a page); the route then returns null.
     */
    public void raw(int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        answered = true;
    }
}
