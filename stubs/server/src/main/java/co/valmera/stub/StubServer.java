package co.valmera.stub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend, which cannot be had: the JDK's HTTP server on loopback. Each area
 * of the app registers its endpoints in its own class (SessionApi, ...), which answers from the data
 * file it ships under /data and from the state its calls build up here. Access tokens expire after
 * the lifetime given by the system property stub.tokenLifetimeSeconds (default one hour).
 */
public final class StubServer {

    /** Answers one request; the returned object is sent as JSON. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** An HTTP error answer: {"message": ..., "tokenExpired": ...}. */
    public static final class HttpError extends RuntimeException {
        final int code;
        final boolean tokenExpired;

        public HttpError(int code, String message) {
            this(code, message, false);
        }

        HttpError(int code, String message, boolean tokenExpired) {
            super(message);
            this.code = code;
            this.tokenExpired = tokenExpired;
        }
    }

    /** A signed-in user: the user record of the data file and the role it signed in as. */
    public static final class Session {
        public final String role;
        public final JsonObject user;
        final long expiresAt;

        Session(String role, JsonObject user, long expiresAt) {
            this.role = role;
            this.user = user;
            this.expiresAt = expiresAt;
        }
    }

    public final class Request {
        public final String method;
        public final Map<String, String> path = new HashMap<>();
        public final Map<String, String> query = new HashMap<>();
        public final JsonObject body;
        final String token;

        Request(HttpExchange exchange, JsonObject body) {
            this.method = exchange.getRequestMethod();
            this.body = body;
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            this.token = auth == null ? null : auth.replaceFirst("^Bearer ", "");
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                    }
                }
            }
        }

        /** The caller's session; a missing token is a 401, an expired one a 401 marked expired. */
        public Session session() {
            Session session = token == null ? null : sessions.get(token);
            if (session == null) {
                throw new HttpError(401, "Not signed in");
            }
            if (System.currentTimeMillis() >= session.expiresAt) {
                throw new HttpError(401, "Access token expired", true);
            }
            return session;
        }

        public String query(String name, String fallback) {
            String value = query.get(name);
            return value == null ? fallback : value;
        }

        public int queryInt(String name, int fallback) {
            String value = query.get(name);
            return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
        }

        public int pathInt(String name) {
            return Integer.parseInt(path.get(name));
        }
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final List<String> names;
        final Handler handler;

        Route(String method, Pattern pattern, List<String> names, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.names = names;
            this.handler = handler;
        }
    }

    public static final Gson GSON = new Gson();

    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Session> refreshTokens = new HashMap<>();

    private static long tokenLifetimeMillis() {
        return Long.parseLong(System.getProperty("stub.tokenLifetimeSeconds", "3600")) * 1000L;
    }

    public StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        new SessionApi(this);

        new BatchesApi(this);

        new StoreApi(this);

        new ChatApi(this);

        CourseApi courseApi = new CourseApi(this);

        new CouponApi(this, courseApi);

        new ContentApi(this, courseApi);
    }

    public StubServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Registers a handler; {name} segments of the path are handed to it in Request.path. */
    public void route(String method, String path, Handler handler) {
        List<String> names = new ArrayList<>();
        Matcher m = Pattern.compile("\\{(\\w+)}").matcher(path);
        StringBuffer regex = new StringBuffer();
        while (m.find()) {
            names.add(m.group(1));
            m.appendReplacement(regex, "([^/]+)");
        }
        m.appendTail(regex);
        routes.add(new Route(method, Pattern.compile(regex.toString()), names, handler));
    }

    /** Opens a session for the user and returns its access and refresh tokens. */
    public synchronized String[] signIn(String role, JsonObject user) {
        Session session = new Session(role, user, System.currentTimeMillis() + tokenLifetimeMillis());
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        sessions.put(access, session);
        refreshTokens.put(refresh, session);
        return new String[]{access, refresh, String.valueOf(session.expiresAt)};
    }

    /** A new access token for a refresh token, or null when the refresh token is unknown. */
    public synchronized String[] refresh(String refreshToken) {
        Session old = refreshTokens.get(refreshToken);
        if (old == null) {
            return null;
        }
        Session session = new Session(old.role, old.user, System.currentTimeMillis() + tokenLifetimeMillis());
        String access = UUID.randomUUID().toString();
        sessions.put(access, session);
        refreshTokens.put(refreshToken, session);
        return new String[]{access, String.valueOf(session.expiresAt)};
    }

    /** Reads a data file shipped under /data. */
    public static JsonObject data(String name) {
        try (InputStream in = StubServer.class.getResourceAsStream("/data/" + name + ".json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        int code = 200;
        Object answer;
        try {
            String path = exchange.getRequestURI().getPath();
            answer = null;
            Route found = null;
            Matcher matcher = null;
            for (Route route : routes) {
                matcher = route.pattern.matcher(path);
                if (route.method.equals(exchange.getRequestMethod()) && matcher.matches()) {
                    found = route;
                    break;
                }
            }
            if (found == null) {
                throw new HttpError(404, "No endpoint " + exchange.getRequestMethod() + " " + path);
            }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonElement body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
            Request request = new Request(exchange, body.isJsonObject() ? body.getAsJsonObject() : new JsonObject());
            for (int i = 0; i < found.names.size(); i++) {
                request.path.put(found.names.get(i), decode(matcher.group(i + 1)));
            }
            answer = found.handler.handle(request);
        } catch (HttpError e) {
            code = e.code;
            JsonObject error = new JsonObject();
            error.addProperty("message", e.getMessage());
            error.addProperty("tokenExpired", e.tokenExpired);
            answer = error;
        } catch (Exception e) {
            code = 500;
            JsonObject error = new JsonObject();
            error.addProperty("message", String.valueOf(e));
            answer = error;
        }
        byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the stand-in on its own: java co.valmera.stub.StubServer [port]. */
    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8980).start();
        System.out.println("stub server on http://127.0.0.1:" + server.port() + "/");
    }
}
