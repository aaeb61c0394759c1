// Stand-in del pannello web WebPAT (un sito Django che qui non c'è) e della lista versioni di Modrinth,
// su loopback. Scritto dalle chiamate di ApiClient e UpdateChecker; lo stato sta in memoria e parte
// dalla versione 0 senza dati. Stampa una riga per ogni richiesta.
// Avvio: java panel.WebPanel <porta> <api-key> <ultima versione del plugin> [codici di trust emessi...]
package panel;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WebPanel {

    private final HttpServer server;
    private final String apiKey;
    private final String latestVersion;
    private final Set<String> issuedCodes;
    private final Set<String> trustedCodes = new HashSet<>();
    private long version = 0;
    private JsonElement data;

    public WebPanel(int port, String apiKey, String latestVersion, Collection<String> issuedCodes) throws IOException {
        this.apiKey = apiKey;
        this.latestVersion = latestVersion;
        this.issuedCodes = new HashSet<>(issuedCodes);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/", this::api);
        server.createContext("/v2/project/", this::versions);
        server.start();
        System.out.println("[panel] listening on http://127.0.0.1:" + port());
    }

    public static void main(String[] args) throws IOException {
        new WebPanel(Integer.parseInt(args[0]), args[1], args[2], Arrays.asList(args).subList(3, args.length));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public synchronized long version() {
        return version;
    }

    public synchronized JsonElement data() {
        return data;
    }

    public synchronized int trustedSessions() {
        return trustedCodes.size();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void api(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonElement parsed = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JsonObject body = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        JsonObject answer = new JsonObject();
        if (!"POST".equals(exchange.getRequestMethod()) || !body.has("api_key")
                || !apiKey.equals(body.get("api_key").getAsString())) {
            System.out.println("[panel] " + path + " refused: wrong api_key");
            reply(exchange, 403, answer);
            return;
        }
        switch (path) {
            case "/api/v1/pull/" -> {
                boolean changed = data != null && version > body.get("known_version").getAsLong();
                answer.addProperty("changed", changed);
                if (changed) {
                    answer.addProperty("version", version);
                    answer.add("data", data);
                }
                System.out.println("[panel] " + path + " changed=" + changed);
            }
            case "/api/v1/push/" -> {
                data = body.get("data");
                answer.addProperty("version", ++version);
                System.out.println("[panel] " + path + " version " + version + ": " + data);
            }
            case "/api/v1/trust/confirm/" -> {
                String code = body.get("code").getAsString();
                boolean success = issuedCodes.remove(code);
                if (success) {
                    trustedCodes.add(code);
                }
                answer.addProperty("success", success);
                System.out.println("[panel] " + path + " " + code + " success=" + success);
            }
            case "/api/v1/trust/revoke-all/" -> {
                System.out.println("[panel] " + path + " " + trustedCodes.size() + " session(s) revoked");
                trustedCodes.clear();
            }
            default -> {
                reply(exchange, 404, answer);
                return;
            }
        }
        reply(exchange, 200, answer);
    }

    // GET /v2/project/<id>/version: la lista delle versioni, la più recente per prima.
    private void versions(HttpExchange exchange) throws IOException {
        // The project id in the path and any query filters are ignored, and the method is not
        // checked, so every request gets one entry that carries only version_number, set from the
        // start argument; Modrinth instead returns every version of that project that matches the
        // filters, each with fields such as its files and supported game versions, and answers 404
        // for a project that does not exist.
        JsonObject latest = new JsonObject();
        latest.addProperty("version_number", latestVersion);
        JsonArray list = new JsonArray();
        list.add(latest);
        System.out.println("[panel] " + exchange.getRequestURI().getPath() + " latest " + latestVersion);
        reply(exchange, 200, list);
    }

    private static void reply(HttpExchange exchange, int status, JsonElement json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
