/*
 * Stand-in for the schema-refresh web server that PlexusConnectSchemaRefresh pushes schema changes
 * to, which is not part of this back end. It serves that server's side of the exchange on the
 * loopback address: an xsrf token per session, a login with an api key checked against the keys
 * of the schema's server side, the pushed refresh (read back and kept) and a logout.
 */
package stubs.schemarefresh;

import com.google.common.base.Splitter;
import com.google.gson.Gson;
import com.im.df.api.friend.server.IJCServerService;
import com.im.ijcs.api.ddl.dto.ApiKeyInfo;
import com.im.ijcs.api.ddl.dto.InvocationDescriptionWithSchema;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SchemaRefreshServerStandIn {

    private static final String SESSION_COOKIE = "SESSION";

    /** A client's session: its xsrf token and, once logged in, the key's user, roles and the schemas named at login. */
    private static final class Session {
        private final String csrf = UUID.randomUUID().toString();
        private ApiKeyInfo key;
        private Set<String> schemaIds = Set.of();
    }

    private final IJCServerService apiKeys;
    private final HttpServer server;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final List<InvocationDescriptionWithSchema> received = new CopyOnWriteArrayList<>();

    private SchemaRefreshServerStandIn(IJCServerService apiKeys) throws IOException {
        this.apiKeys = apiKeys;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts the server on a free port of the loopback address; logins are checked against the given keys. */
    public static SchemaRefreshServerStandIn start(IJCServerService apiKeys) throws IOException {
        SchemaRefreshServerStandIn s = new SchemaRefreshServerStandIn(apiKeys);
        s.server.start();
        return s;
    }

    public String getBaseUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/";
    }

    /** The refreshes received, in order. */
    public List<InvocationDescriptionWithSchema> getReceived() {
        return List.copyOf(received);
    }

    /** Sessions logged in and not logged out. */
    public long getLoggedInSessions() {
        return sessions.values().stream().filter(s -> s.key != null).count();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String id = sessionId(exchange);
            Session session = id == null ? null : sessions.get(id);
            boolean post = "POST".equals(exchange.getRequestMethod());
            int status;
            switch (exchange.getRequestURI().getPath()) {
                case "/xsrf":
                    if (session == null) {
                        id = UUID.randomUUID().toString();
                        session = new Session();
                        sessions.put(id, session);
                        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + id + "; Path=/");
                    }
                    byte[] body = new Gson().toJson(Map.of("_csrf", session.csrf)).getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().add("Content-Type", "application/json");
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                    return;
                case "/api-key-login":
                    status = !post ? 405 : session == null ? 401 : login(exchange, session);
                    break;
                case "/rest/schema-refresh":
                    status = !post ? 405 : session == null || session.key == null ? 401 : refresh(exchange, session);
                    break;
                case "/logout":
                    status = !post ? 405 : session == null ? 401 : logout(exchange, session, id);
                    break;
                default:
                    status = 404;
            }
            exchange.sendResponseHeaders(status, -1);
        }
    }

    /** The xsrf header must match the session's token and the key must be stored and not expired. */
    private int login(HttpExchange exchange, Session session) {
        if (!session.csrf.equals(exchange.getRequestHeaders().getFirst("X-XSRF-TOKEN"))) {
            return 403;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Date now = new Date();
        Optional<ApiKeyInfo> key = auth == null || !auth.startsWith("ApiKey ") ? Optional.empty()
                : apiKeys.getApiKeys().stream()
                        .filter(k -> k.getValue().equals(auth.substring("ApiKey ".length())) && k.getExpiresOn().after(now))
                        .findFirst();
        if (key.isEmpty()) {
            return 401;
        }
        String schemaIds = exchange.getRequestHeaders().getFirst("X-Schema-Ids");
        session.key = key.get();
        session.schemaIds = schemaIds == null ? Set.of() : new HashSet<>(Splitter.on(',').splitToList(schemaIds));
        return 200;
    }

    /** Reads the serialized refresh; the key must allow schema edits and the schema must be one named at login. */
    private int refresh(HttpExchange exchange, Session session) throws IOException {
        if (!session.key.getRoles().contains("ROLE_EDIT_SCHEMA")) {
            return 403;
        }
        InvocationDescriptionWithSchema desc;
        try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
            desc = (InvocationDescriptionWithSchema) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            return 400;
        }
        if (!session.schemaIds.contains(desc.getSchemaId())) {
            return 403;
        }
        received.add(desc);
        return 204;
    }

    /** The form's _csrf must match the session's token; the session ends. */
    private int logout(HttpExchange exchange, Session session, String id) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : form.split("&")) {
            String[] nameValue = field.split("=", 2);
            if (nameValue.length == 2 && nameValue[0].equals("_csrf")
                    && session.csrf.equals(URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8))) {
                sessions.remove(id);
                return 204;
            }
        }
        return 403;
    }

    private static String sessionId(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] nameValue = cookie.trim().split("=", 2);
                if (nameValue.length == 2 && nameValue[0].equals(SESSION_COOKIE)) {
                    return nameValue[1];
                }
            }
        }
        return null;
    }
}
