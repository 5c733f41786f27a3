/*
 * Part of the stand-in shop server: the pages the chat library (com/example/weblibrary) opens. A chat page
 * for its chat screen, and files for its download screen. Agents and files are kinds of seed-kf.json.
 *   kf/chat.html[?agent=id]  the chat with that agent, else with the online agent who has had fewest chats;
 *                            the page hands the agent's name to the app through the chat's bridge KF.serviceName.
 *   kf/file/<name>           the file's bytes (its "text", or "size" bytes made from its name), 404 if unknown.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

public class FileRoutes {

    static void register(ShopServer s) {
        s.state().seed("seed-kf.json");
        s.get("kf/chat\\.html", FileRoutes::chat);
        s.get("kf/file/([^/]+)", FileRoutes::file);
    }

    static Object chat(Req r) throws Exception {
        Long id = r.longParam("agent");
        JsonObject agent = null;
        if (id != null) {
            agent = r.state.byId("kfAgents", id);
        } else {
            for (JsonElement each : r.state.list("kfAgents")) {
                JsonObject a = each.getAsJsonObject();
                if (a.get("online").getAsBoolean() && (agent == null || chats(a) < chats(agent))) agent = a;
            }
        }
        if (agent == null) throw Req.notFound();
        agent.addProperty("chats", chats(agent) + 1);
        String name = agent.get("name").getAsString();
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body>"
                + "<p>您好，我是" + name + "，请问有什么可以帮您？</p>"
                + "<p><a href=\"file/price-list.pdf\">price-list.pdf</a></p>"
                + "<script>window.KF && KF.serviceName(" + Req.GSON.toJson(name) + ");</script></body></html>";
        r.raw(200, "text/html;charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
        return null;
    }

    private static int chats(JsonObject agent) {
        return agent.has("chats") ? agent.get("chats").getAsInt() : 0;
    }

    static Object file(Req r) throws Exception {
        String name = r.group(1);
        JsonObject file = r.state.find("kfFiles", "name", name);
        if (file == null) throw Req.notFound();
        byte[] body;
        if (file.has("text")) {
            body = file.get("text").getAsString().getBytes(StandardCharsets.UTF_8);
        } else {
            body = new byte[file.get("size").getAsInt()];
            byte[] seed = name.getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < body.length; i++) body[i] = (byte) (seed[i % seed.length] + i / seed.length);
        }
        r.raw(200, type(name), body);
        return null;
    }

    private static String type(String name) {
        if (name.endsWith(".pdf")) return "application/pdf";
        if (name.endsWith(".txt")) return "text/plain;charset=UTF-8";
        if (name.endsWith(".zip")) return "application/zip";
        return "application/octet-stream";
    }
}
