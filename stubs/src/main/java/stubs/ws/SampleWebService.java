/*
 * Stand-in for a web service behind web-service entities, since none is on this machine:
 * a small HTTP server on 127.0.0.1, on a port chosen at start, that serves records and their field
 * definitions as JSON from data it holds in memory, and lets its callers change both:
 *   GET  /fields        the field definitions, [{"name": .., "type": .., "isID": ..}]
 *   POST /fields        replaces the field definitions with the posted {"fields": [..]}
 *   GET  /records       all records, [{field name: value}], in the order they were added
 *   GET  /records/{id}  one record; 404 when there is none
 *   POST /records       adds the posted record; 400 without an id, 409 when the id is taken
 * Errors come back as {"error": message}. Its handlers are SampleEntityHandler and
 * SampleOperationHandler.
 */
package stubs.ws;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SampleWebService implements AutoCloseable {

    private final HttpServer server;
    private JsonArray fields = JsonParser.parseString("[{name: 'id', type: 'INTEGER', isID: true},"
            + " {name: 'name', type: 'TEXT', isID: false}, {name: 'mass', type: 'FLOAT', isID: false}]").getAsJsonArray();
    /** Records by the text of their id. */
    private final Map<String, JsonObject> records = new LinkedHashMap<>();

    /** Starts the service with three records. */
    public SampleWebService() throws IOException {
        add("{id: 1, name: 'Aspirin', mass: 180.16}");
        add("{id: 2, name: 'Caffeine', mass: 194.19}");
        add("{id: 3, name: 'Ethanol', mass: 46.07}");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/fields", this::fields);
        server.createContext("/records", this::records);
        server.start();
    }

    /** The URL the operations' endpoints are appended to, e.g. http://127.0.0.1:40123. */
    public String getBaseURL() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void fields(HttpExchange ex) throws IOException {
        if ("POST".equals(ex.getRequestMethod())) {
            JsonElement posted = body(ex);
            if (posted == null || !posted.isJsonObject() || !posted.getAsJsonObject().has("fields")) {
                reply(ex, 400, error("A list of field definitions is expected"));
                return;
            }
            fields = posted.getAsJsonObject().getAsJsonArray("fields");
        }
        reply(ex, 200, fields);
    }

    private synchronized void records(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        if ("POST".equals(ex.getRequestMethod())) {
            JsonElement posted = body(ex);
            if (posted == null || !posted.isJsonObject() || !posted.getAsJsonObject().has(idName())) {
                reply(ex, 400, error("A record with its " + idName() + " is expected"));
            } else if (records.containsKey(posted.getAsJsonObject().get(idName()).getAsString())) {
                reply(ex, 409, error("A record with id " + posted.getAsJsonObject().get(idName()) + " exists"));
            } else {
                reply(ex, 201, add(posted.toString()));
            }
        } else if (path.equals("/records") || path.equals("/records/")) {
            JsonArray all = new JsonArray();
            records.values().forEach(all::add);
            reply(ex, 200, all);
        } else {
            String id = URLDecoder.decode(path.substring("/records/".length()), StandardCharsets.UTF_8);
            JsonObject record = records.get(id);
            reply(ex, record == null ? 404 : 200, record == null ? error("No record with id " + id) : record);
        }
    }

    private JsonObject add(String json) {
        JsonObject record = JsonParser.parseString(json).getAsJsonObject();
        records.put(record.get(idName()).getAsString(), record);
        return record;
    }

    /** The name of the first field marked as id. */
    private String idName() {
        for (JsonElement f : fields) {
            if (f.getAsJsonObject().get("isID").getAsBoolean()) {
                return f.getAsJsonObject().get("name").getAsString();
            }
        }
        return "id";
    }

    private static JsonElement body(HttpExchange ex) throws IOException {
        try {
            return JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JsonParseException e) {
            return null;
        }
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static void reply(HttpExchange ex, int status, JsonElement json) throws IOException {
        byte[] bytes = new Gson().toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
