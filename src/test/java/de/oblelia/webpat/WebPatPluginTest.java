/*
 * Runs WebPAT end to end. Each test starts a WebPanel and a Server that loads the plugin into a
 * temporary folder, then drives it through console commands, joins, file writes and panel pushes.
 * It checks the console lines and the panel's state. Every console line lands in console, which
 * count and awaitLine search; await polls every 50 ms and fails after 10 seconds. stop shuts both
 * down after each test.
 */
package de.oblelia.webpat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import panel.WebPanel;

// I job di WebPAT attraverso il server stand-in, con il pannello stand-in su una porta libera.
class WebPatPluginTest {

    private static final String VERSION = "1.0.0"; // la versione del pom, in plugin.yml

    @TempDir
    File folder;
    /**
     * Thread-safe list because lines come from the server's main thread and its async pool while
     * the test thread reads them.
     */
    private final List<String> console = new CopyOnWriteArrayList<>();
    private WebPanel panel;
    private Server server;

    // Avvia pannello e server; config null = il config.yml di default.
    private void start(String latest, String config) throws Exception {
        // The key "key" matches the api-key the tests write, and latest is the version the update
        // check compares with VERSION.
        panel = new WebPanel(0, "key", latest, List.of("CODE1"));
        // Set before server.start, which enables the plugin and with it the update check.
        System.setProperty("webpat.update-api", "http://127.0.0.1:" + panel.port());
        if (config != null) {
            // site-url uses the panel's real port, a one-second sync keeps the waits short, and
            // reload-command is the line the plugin runs after a panel change; config adds its own
            // lines after these.
            write("WebPAT/config.yml", "site-url: http://127.0.0.1:" + panel.port()
                    + "\nsync-interval-seconds: 1\nreload-command: pat reload\n" + config);
        }
        server = new Server(folder, console::add);
        server.start();
    }

    private void start(String config) throws Exception {
        start("9.9.9", "api-key: key\ncheck-updates: false\n" + config);
    }

    @AfterEach
    void stop() {
        if (server != null) {
            server.stop();
        }
        panel.stop();
    }

    private void write(String file, String text) throws Exception {
        Path path = folder.toPath().resolve("plugins/" + file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }

    private long count(String text) {
        return console.stream().filter(line -> line.contains(text)).count();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }

    private void awaitLine(String text) throws InterruptedException {
        await(() -> count(text) > 0);
    }

    private void pushFromPanel(String data) throws Exception {
        // Posts data to the panel's push endpoint with the test key, like an edit made on the
        // site.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + panel.port() + "/api/v1/push/"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"api_key\":\"key\",\"data\":" + data + "}")).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void enableWritesDefaultsAndUsageAndTabAnswer() throws Exception {
        start(VERSION, null);
        assertTrue(new File(folder, "plugins/WebPAT/config.yml").exists());
        assertTrue(new File(folder, "plugins/WebPAT/messages.yml").exists());
        server.command("webpat");
        server.command("webpat nonsense");
        // A bare webpat and an unknown subcommand both print the full usage, so each line appears
        // twice.
        assertEquals(2, count("WebPAT commands:"));
        assertEquals(2, count("/webpat reload - "));
        assertEquals(List.of("sync", "status"), server.complete("webpat s"));
    }

    @Test
    void newerVersionIsLoggedAndToldToAnOpWhoJoins() throws Exception {
        start("9.9.9", "api-key: key\n");
        awaitLine("[WARNING] [WebPAT] [UpdateChecker] There is a new update (version: 9.9.9), you have " + VERSION);
        long joined = System.currentTimeMillis();
        server.join("Alex");
        awaitLine("[Alex] Download it here: https://modrinth.com/plugin/");
        // At least 1.9 seconds must separate the join from the download line, so the op is told
        // after a delay.
        assertTrue(System.currentTimeMillis() - joined >= 1900);
        assertEquals(1, count("[Alex] [WebPAT] There is a new update (version: 9.9.9)"));
    }

    @Test
    void sameVersionOrCheckTurnedOffTellsNobody() throws Exception {
        start(VERSION, "api-key: key\n");
        awaitLine("[UpdateChecker] Plugin is up to date (" + VERSION + ").");
        server.join("Alex");
        server.stop();
        server = null;
        panel.stop();
        start("");
        server.join("Alex");
        // Waits long enough for any delayed join message before counting.
        Thread.sleep(2500);
        // console is never cleared, so these counts cover the first, same-version run too.
        assertEquals(0, count("[Alex]"));
        assertEquals(0, count("new update"));
    }

    @Test
    void localEditIsPushedToThePanel() throws Exception {
        start("");
        // Written after enable, so a sync run sees a local change and pushes it as version 1.
        write("ProAntiTab/storage.yml", "global:\n  commands: [help]\ngroups:\n  vip:\n    priority: 5\n    commands: [fly]\n");
        await(() -> panel.version() == 1);
        // global turns into the default group with priority 1, while vip keeps priority 5 and
        // isDefault false.
        assertEquals("[{\"name\":\"default\",\"isDefault\":true,\"priority\":1,\"commands\":[\"help\"]},"
                + "{\"name\":\"vip\",\"isDefault\":false,\"priority\":5,\"commands\":[\"fly\"]}]",
                panel.data().getAsJsonObject().get("groups").toString());
        // Con il pannello spento il push fallisce: quando torna, la modifica gli arriva comunque.
        int port = panel.port();
        panel.stop();
        write("ProAntiTab/storage.yml", "global:\n  commands: [spawn]\n");
        // Gives at least two one-second sync runs time to fail while the panel is down.
        Thread.sleep(2500);
        panel = new WebPanel(port, "key", "9.9.9", List.of());
        await(() -> panel.version() == 1);
        // Alla ripartenza il pannello ha una versione che il server non conosce: i suoi dati vecchi non coprono il file.
        server.stop();
        write("ProAntiTab/storage.yml", "global:\n  commands: [home]\n");
        server = new Server(folder, console::add);
        server.start();
        // Version 2 shows the home edit was pushed; the file check after 1.5 seconds shows the
        // panel's old spawn data was not written back.
        await(() -> panel.version() == 2);
        Thread.sleep(1500);
        assertEquals("global:\n  commands: [home]\n", Files.readString(folder.toPath().resolve("plugins/ProAntiTab/storage.yml")));
    }

    @Test
    void panelChangeIsWrittenKeepingOtherSectionsAndReloads() throws Exception {
        // Written before start, so the first sync pushes it as version 1 ahead of the panel
        // change.
        write("ProAntiTab/storage.yml", "settings:\n  keep: me\ngroups:\n  vip:\n    commands: [fly]\n");
        start("");
        await(() -> panel.version() == 1);
        pushFromPanel("{\"groups\":[{\"name\":\"default\",\"isDefault\":true,\"commands\":[\"help\"]},"
                + "{\"name\":\"admin\",\"priority\":9,\"commands\":[\"gamemode\"]}]}");
        awaitLine("storage.yml updated from the web panel (version 2).");
        // After each panel write the plugin runs reload-command pat reload; the test Server has no
        // pat command, so each run leaves one Unknown command line.
        await(() -> count("Unknown command: pat") == count("storage.yml updated from the web panel"));
        // settings stays first and untouched, groups holds only admin, and the default group comes
        // back as the global section at the end.
        assertEquals("settings:\n  keep: me\ngroups:\n  admin:\n    priority: 9\n    commands:\n    - gamemode\n"
                + "global:\n  commands:\n  - help\n",
                Files.readString(folder.toPath().resolve("plugins/ProAntiTab/storage.yml")));
    }

    @Test
    void trustConfirmsAnIssuedCodeOnce() throws Exception {
        start("");
        server.command("webpat trust");
        awaitLine("Usage: /webpat trust <code>");
        server.command("webpat trust CODE1");
        awaitLine("Trust confirmed");
        server.command("webpat trust CODE1");
        awaitLine("This code has already been confirmed.");
        server.command("webpat trust OTHER");
        awaitLine("The code is not valid or has expired.");
        // Only the first CODE1 opened a session; the repeat and OTHER were refused.
        assertEquals(1, panel.trustedSessions());
    }

    @Test
    void syncPushesTheCurrentStorageNow() throws Exception {
        write("ProAntiTab/storage.yml", "global:\n  commands: [help]\n");
        // The first timed run after one second pushes version 1; the next is 600 seconds off, so
        // version 2 can only come from webpat sync.
        start("sync-interval-seconds: 600\n");
        await(() -> panel.version() == 1);
        write("ProAntiTab/storage.yml", "global:\n  commands: [help, spawn]\n");
        server.command("webpat sync");
        await(() -> panel.version() == 2);
        assertTrue(panel.data().toString().contains("[\"help\",\"spawn\"]"));
    }

    @Test
    void statusShowsConnectionVersionAndSessions() throws Exception {
        start("");
        server.command("webpat status");
        assertEquals(1, count("Not connected to the web panel"));
        pushFromPanel("{\"groups\":[]}");
        await(() -> {
            server.command("webpat status");
            return count("Connected to the web panel") > 0 && count("Known version: 1") > 0;
        });
        assertTrue(count("Confirmed sessions: 0") > 0);
    }

    @Test
    void wrongApiKeyIsRefusedUntilReloadReadsTheRightOne() throws Exception {
        start("9.9.9", "api-key: wrong\ncheck-updates: false\n");
        // The panel answers the wrong key with 403, which the plugin logs as a warning.
        awaitLine("[WARNING] [WebPAT] The site rejected our api-key (403).");
        server.command("webpat status");
        assertEquals(1, count("Not connected to the web panel"));
        write("WebPAT/config.yml", "site-url: http://127.0.0.1:" + panel.port() + "\napi-key: key\n");
        write("WebPAT/messages.yml", "reload:\n  done: Reloaded!\n");
        server.command("webpat reload");
        assertEquals(1, count("Reloaded!"));
        await(() -> panel.version() == 1);
        // Un site-url senza http:// fa fallire le richieste; con quello giusto la sync riparte.
        write("WebPAT/config.yml", "site-url: localhost:" + panel.port() + "\napi-key: key\n");
        server.command("webpat reload");
        Thread.sleep(1500);
        write("WebPAT/config.yml", "site-url: http://127.0.0.1:" + panel.port() + "\napi-key: key\n");
        server.command("webpat reload");
        pushFromPanel("{\"groups\":[]}");
        awaitLine("storage.yml updated from the web panel (version 3).");
    }

    @Test
    void stopRevokesTheTrustSessions() throws Exception {
        start("");
        server.command("webpat trust CODE1");
        await(() -> panel.trustedSessions() == 1);
        server.stop();
        server = null;
        // onDisable waits for the revoke answer, and stop waits for onDisable, so the panel
        // already shows no sessions here.
        assertEquals(0, panel.trustedSessions());
        assertEquals(1, count("All trust sessions of this server were revoked"));
    }
}
