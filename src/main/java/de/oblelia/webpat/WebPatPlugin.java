/*
 * Starts and stops WebPAT. onEnable writes the default config, then builds the messages, API
 * client and storage reader from its values. It also schedules a repeating asynchronous sync,
 * hooks up the webpat command and tab completion, and registers the update checker. onDisable
 * cancels the sync and blocks until the web panel answers the request to revoke this server's
 * trust sessions, or the HTTP timeout passes. The public methods push storage.yml at once and
 * reread config.yml and messages.yml.
 */
package de.oblelia.webpat;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public class WebPatPlugin extends JavaPlugin {

    private ApiClient apiClient;
    private StorageYmlManager storageManager;
    private MessagesManager messages;
    private SyncTask syncTask;

    @Override
    public void onEnable() {
        // Comes first so the getConfig reads below find a config.yml on disk.
        saveDefaultConfig();
        messages = new MessagesManager(this);
        apiClient = new ApiClient(this, getConfig().getString("site-url", "http://127.0.0.1:8000"),
                getConfig().getString("api-key", ""));
        // Il path di storage.yml è relativo alla cartella "plugins/".
        storageManager = new StorageYmlManager(this, getConfig().getString("storage-path", "ProAntiTab/storage.yml"));
        TrustManager trustManager = new TrustManager();

        // Sync in background ogni sync-interval-seconds (20 tick = 1 secondo).
        long interval = Math.max(1, getConfig().getInt("sync-interval-seconds", 10)) * 20L;
        syncTask = new SyncTask(this, apiClient, storageManager);
        // Starts one second (20 ticks) after enable, then repeats every interval ticks.
        syncTask.runTaskTimerAsynchronously(this, 20L, interval);

        WebPatCommand command = new WebPatCommand(this, apiClient, trustManager, storageManager, messages);
        PluginCommand webpat = getCommand("webpat");
        webpat.setExecutor(command);
        webpat.setTabCompleter(command);

        UpdateChecker updateChecker = new UpdateChecker(this);
        getServer().getPluginManager().registerEvents(updateChecker, this);
        // The listener is registered either way; check-updates only controls the network check.
        if (getConfig().getBoolean("check-updates", true)) {
            updateChecker.checkAsync();
        }
    }

    @Override
    public void onDisable() {
        if (syncTask != null) {
            syncTask.cancel();
        }
        // apiClient stays null when onEnable stopped before creating it; then there is nothing to
        // revoke.
        if (apiClient == null) {
            return;
        }
        // Alla chiusura revochiamo tutte le trust session di questo server, aspettando la risposta del sito.
        CountDownLatch answered = new CountDownLatch(1);
        apiClient.revokeAllTrustAsync(ok -> {
            if (ok) {
                getLogger().info("All trust sessions of this server were revoked on the web panel.");
            } else {
                getLogger().warning("Could not revoke the trust sessions on the web panel.");
            }
            answered.countDown();
        });
        try {
            // Caps the wait at http-timeout-ms (4000 by default); if no answer has come by then,
            // disabling simply goes on.
            answered.await(getConfig().getInt("http-timeout-ms", 4000), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public SyncTask getSyncTask() {
        return syncTask;
    }

    // Manda subito al sito lo stato attuale di storage.yml.
    public void pushCurrentStorageToSite() {
        try {
            apiClient.pushState(storageManager.readCurrentState(), version -> {
                // A negative version means the push failed; the file is then marked as changed on
                // disk instead of being logged as sent.
                if (version >= 0) {
                    getLogger().info("storage.yml sent to the web panel (version " + version + ").");
                } else {
                    getLogger().warning("Could not send storage.yml to the web panel.");
                    storageManager.markChangedOnDisk();
                }
            });
        } catch (Exception e) {
            getLogger().warning("Could not read storage.yml for push: " + e.getMessage());
        }
    }

    // Rilegge config.yml e messages.yml.
    public void reloadSettings() {
        reloadConfig();
        apiClient.updateSettings(getConfig().getString("site-url", "http://127.0.0.1:8000"),
                getConfig().getString("api-key", ""));
        messages.reload();
    }
}
