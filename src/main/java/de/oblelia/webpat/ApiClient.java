/*
 * Sends JSON POST requests to the site's pull, push and trust endpoints over one shared
 * java.net.http client and reports each outcome through a caller-supplied callback instead of a
 * return value. Every public method builds a JsonObject, and request() adds the current api key
 * and targets siteUrl plus a fixed path. sendAsync then completes on the HTTP client's threads
 * rather than the server main thread. Transport errors are caught in exceptionally and turned into
 * that call's failure value: -1, false or a default PullResult. Because siteUrl and apiKey are
 * volatile, updateSettings affects the next request built.
 */
package de.oblelia.webpat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.logging.Level;

public class ApiClient {

    private final WebPatPlugin plugin;
    /**
     * The connect timeout is read from http-timeout-ms only once here, so a later config change
     * only alters the per-request timeout set in request().
     */
    private final HttpClient httpClient;
    private final Gson gson = new Gson();

    // Settings vengono aggiornati dal plugin quando cambiano nel config.
    private volatile String siteUrl;
    private volatile String apiKey;

    public ApiClient(WebPatPlugin plugin, String siteUrl, String apiKey) {
        this.plugin = plugin;
        this.siteUrl = siteUrl;
        this.apiKey = apiKey;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(plugin.getConfig().getInt("http-timeout-ms", 4000)))
                .build();
    }

    public void updateSettings(String siteUrl, String apiKey) {
        this.siteUrl = siteUrl;
        this.apiKey = apiKey;
    }

    /**
     * Writes api_key into the caller's body, so that object is changed in place, and joins siteUrl
     * and path without normalising slashes. URI.create or the builder throw
     * IllegalArgumentException for a malformed or non-http URL, and that happens synchronously in
     * the caller, before any callback.
     */
    private HttpRequest.Builder request(String path, JsonObject body) {
        body.addProperty("api_key", apiKey);
        return HttpRequest.newBuilder()
                .uri(URI.create(siteUrl + path))
                .timeout(Duration.ofMillis(plugin.getConfig().getInt("http-timeout-ms", 4000)))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)));
    }

    // Risultato di /pull/. Se nulla è cambiato, ok=true e changed=false.
    public static class PullResult {
        public boolean ok = false;
        public boolean changed = false;
        /**
         * Stays -1, and data stays null, unless the site reported a change.
         */
        public long version = -1;
        public StorageData data;
    }

    // Chiede al sito se c'è qualcosa di nuovo rispetto alla versione già conosciuta.
    public void pull(long knownVersion, Consumer<PullResult> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("known_version", knownVersion);

        httpClient.sendAsync(request("/api/v1/pull/", body).build(), HttpResponse.BodyHandlers.ofString())
                .thenAccept(resp -> {
                    PullResult result = new PullResult();
                    try {
                        // ok is set before the fields are read, so a 200 body without a changed
                        // field ends as ok=true, changed=false once the exception is logged.
                        // Statuses other than 200 leave ok false, and only 403 is logged.
                        if (resp.statusCode() == 200) {
                            JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                            result.ok = true;
                            result.changed = json.get("changed").getAsBoolean();
                            if (result.changed) {
                                result.version = json.get("version").getAsLong();
                                result.data = gson.fromJson(json.get("data"), StorageData.class);
                            }
                        } else if (resp.statusCode() == 403) {
                            plugin.getLogger().warning("The site rejected our api-key (403). "
                                    + "Check api-key in config.yml matches the value shown for this server in the Django admin panel.");
                        }
                    } catch (Exception e) {
                        plugin.getLogger().log(Level.FINE, "Error parsing pull response", e);
                    }
                    // Runs once per received response, whatever its status or body.
                    callback.accept(result);
                })
                .exceptionally(ex -> {
                    // Logged at FINE, so an unreachable site is silent at the default log level.
                    plugin.getLogger().log(Level.FINE, "Sync verso il sito WebPAT fallito (offline?)", ex);
                    callback.accept(new PullResult());
                    return null;
                });
    }

    // Chiede al sito di salvare lo stato attuale. Restituisce la nuova versione, oppure -1 se fallisce.
    public void pushState(StorageData data, LongConsumer callback) {
        JsonObject body = new JsonObject();
        body.add("data", gson.toJsonTree(data));

        httpClient.sendAsync(request("/api/v1/push/", body).build(), HttpResponse.BodyHandlers.ofString())
                .thenAccept(resp -> {
                    // Remains -1 for a non-200 status, an unparsable body or a missing version
                    // field, which SyncTask treats as a failed push.
                    long version = -1;
                    try {
                        if (resp.statusCode() == 200) {
                            JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                            version = json.get("version").getAsLong();
                        }
                    } catch (Exception ignored) {
                    }
                    callback.accept(version);
                })
                .exceptionally(ex -> {
                    callback.accept(-1);
                    return null;
                });
    }

    // Conferma un codice di trust presso il sito.
    public void confirmTrust(String code, Consumer<Boolean> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);

        httpClient.sendAsync(request("/api/v1/trust/confirm/", body).build(), HttpResponse.BodyHandlers.ofString())
                .thenAccept(resp -> {
                    boolean ok = false;
                    try {
                        JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                        // The body is parsed before the status is checked. Success needs both
                        // status 200 and a true success field, and a non-JSON error page yields
                        // false.
                        ok = resp.statusCode() == 200 && json.get("success").getAsBoolean();
                    } catch (Exception ignored) {
                    }
                    callback.accept(ok);
                })
                .exceptionally(ex -> {
                    callback.accept(false);
                    return null;
                });
    }

    // Revoca TUTTE le trust session di questo server.
    public void revokeAllTrustAsync(Consumer<Boolean> callback) {
        // The empty object still carries api_key once request() fills it, and only the status code
        // decides the result.
        httpClient.sendAsync(request("/api/v1/trust/revoke-all/", new JsonObject()).build(), HttpResponse.BodyHandlers.ofString())
                .thenAccept(resp -> callback.accept(resp.statusCode() == 200))
                .exceptionally(ex -> {
                    callback.accept(false);
                    return null;
                });
    }
}
