/*
 * Stand-in of the app's shop server, for runs and tests on this machine (not the real server):
 * the shared in-memory state. It is seeded from seed.json on the class path at each start and
 * lives only as long as the server; written from the app's callers.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.HashMap;
import java.util.Map;

public class State {

    /**
     * What the server keeps per JSESSIONID cookie.
     */
    public static class Session {
        public final String id;
        public Long userId;
        public KeyPair keyPair;
        public boolean flowLoggedIn;

        Session(String id) {
            this.id = id;
        }
    }

    public final String baseUrl;
    /** seed.json as read: one array per kind of record ("users", "goods", …). */
    public final JsonObject data;
    public final Map<String, Session> sessions = new HashMap<>();
    private long lastId = 10000;

    State(String baseUrl) throws IOException {
        this.baseUrl = baseUrl;
        data = read("seed.json");
    }

    /** Adds the kinds of an area's own seed file (beside seed.json) to the state; route files call it. */
    public void seed(String name) {
        try {
            for (Map.Entry<String, JsonElement> kind : read(name).entrySet()) {
                data.add(kind.getKey(), kind.getValue());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject read(String name) throws IOException {
        try (InputStream in = State.class.getResourceAsStream("/stubserver/" + name)) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return JsonParser.parseString(text.replace("{base}", baseUrl)).getAsJsonObject();
        }
    }

    /**
     * The records of one kind; an empty array is added when the seed has none.
     */
    public JsonArray list(String name) {
        if (!data.has(name)) {
            data.add(name, new JsonArray());
        }
        return data.getAsJsonArray(name);
    }

    /**
     * The first record of the list whose key has the value (compared as text), or null.
     */
    public JsonObject find(String list, String key, Object value) {
        for (JsonElement e : list(list)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsString().equals(String.valueOf(value))) {
                return o;
            }
        }
        return null;
    }

    public JsonObject byId(String list, Object id) {
        return find(list, "id", id);
    }

    /**
     * A new id, unique over all lists (the seed uses ids below 10000).
     */
    public long nextId() {
        return ++lastId;
    }

    /**
     * One page of the items, as the app's list screens read it: {pageNumber, pageSize, pageCount,
     * totalCount, list}. pageNumber is 1-based (null means 1) and is kept within 1..pageCount.
     */
    public static JsonObject page(JsonArray items, Integer pageNumber, int pageSize) {
        int total = items.size();
        int pageCount = (total + pageSize - 1) / pageSize;
        int number = Math.max(1, Math.min(pageNumber == null ? 1 : pageNumber, pageCount));
        JsonArray list = new JsonArray();
        for (int i = (number - 1) * pageSize; i < Math.min(total, number * pageSize); i++) {
            list.add(items.get(i));
        }
        JsonObject page = new JsonObject();
        page.addProperty("pageNumber", number);
        page.addProperty("pageSize", pageSize);
        page.addProperty("pageCount", pageCount);
        page.addProperty("totalCount", total);
        page.add("list", list);
        return page;
    }
}
