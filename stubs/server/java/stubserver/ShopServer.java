/*
 * Stand-in of the app's shop server (HpApi.BASE_URL), for runs and tests on this machine: no
 * machine here has the real one. A plain JDK HTTP server on 127.0.0.1 with its state in memory,
 * seeded from seed.json at each start; written from the app's callers (service/*.java and the
 * screens that read the answers), not from the real server.
 *
 * The frame: routes by method and path pattern, the JSESSIONID cookie session, bare JSON answers
 * with Cache-Control: no-store, 400 {"error"} refusals, 403 with loginStatus: accessDenied when a
 * login is needed, 404 for unknown paths. Routes run one at a time (one dispatcher thread).
 * stub/fail.jhtml?path=P makes the next request to path P answer 500, as a failing server would.
 */
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShopServer {

    /**
     * A route's work: returns the answer (a Gson JsonElement or any object Gson can write), or
     * null after answering itself with Req.raw. Throws Req.HttpError for 400/403/404.
     */
    public interface Handler {
        Object handle(Req r) throws Exception;
    }

    private static class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.handler = handler;
        }
    }

    private final HttpServer http;
    private final State state;
    private final List<Route> routes = new ArrayList<>();
    /** The path whose next request answers 500 (set by stub/fail.jhtml), or null. */
    private String failNext;

    private ShopServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        state = new State(baseUrl());
        // Every route file registers its routes here, one line each.
        SessionRoutes.register(this);
        FileRoutes.register(this);
        MemberRoutes.register(this);
        OrderRoutes.register(this);
        FavoriteRoutes.register(this);
        SupplyRoutes.register(this);
        GoodsRoutes.register(this);
        get("stub/fail\\.jhtml", r -> {
            failNext = r.param("path");
            return new JsonObject();
        });
        http.createContext("/", this::dispatch);
    }

    public static ShopServer start(int port) {
        try {
            ShopServer server = new ShopServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public State state() {
        return state;
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * A GET route; path is a regex for the whole path without its leading "/", e.g.
     * "app/goods/(\\d+)\\.jhtml", whose groups are read with Req.group.
     */
    public void get(String path, Handler handler) {
        routes.add(new Route("GET", path, handler));
    }

    /** A POST route (form fields are read like query parameters). */
    public void post(String path, Handler handler) {
        routes.add(new Route("POST", path, handler));
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            State.Session session = session(exchange);
            String path = exchange.getRequestURI().getRawPath().substring(1);
            Object answer;
            int status = 200;
            Req r = null;
            try {
                if (path.equals(failNext)) {
                    failNext = null;
                    throw new Req.HttpError(500, "服务器错误");
                }
                Route route = null;
                Matcher m = null;
                for (Route each : routes) {
                    m = each.path.matcher(path);
                    if (each.method.equals(exchange.getRequestMethod()) && m.matches()) {
                        route = each;
                        break;
                    }
                }
                if (route == null) {
                    throw Req.notFound();
                }
                r = new Req(state, session, exchange, m);
                answer = route.handler.handle(r);
            } catch (Req.HttpError e) {
                status = e.status;
                answer = Req.obj("error", e.getMessage());
                if (status == 403) {
                    exchange.getResponseHeaders().set("loginStatus", "accessDenied");
                }
            } catch (Exception e) {
                e.printStackTrace();
                status = 500;
                answer = Req.obj("error", String.valueOf(e));
            }
            if (r == null || !r.answered) {
                byte[] body = Req.GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * The session named by the request's JSESSIONID cookie; a new one (and its Set-Cookie) when
     * the cookie is absent or unknown to this server.
     */
    private State.Session session(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair[0].equals("JSESSIONID") && pair.length == 2 && state.sessions.containsKey(pair[1])) {
                    return state.sessions.get(pair[1]);
                }
            }
        }
        State.Session session = new State.Session(UUID.randomUUID().toString().replace("-", "").toUpperCase());
        state.sessions.put(session.id, session);
        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session.id + "; Path=/; HttpOnly");
        return session;
    }

    public static void main(String[] args) {
        ShopServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Shop stand-in server at " + server.baseUrl() + " (stop with Ctrl-C)");
    }
}
