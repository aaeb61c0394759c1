package de.oblelia.webpat;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.scheduler.BukkitRunnable;

// Sincronizza periodicamente i dati tra il file storage.yml del plugin e il sito.
public class SyncTask extends BukkitRunnable {

    private final WebPatPlugin plugin;
    private final ApiClient apiClient;
    private final StorageYmlManager storageManager;

    /**
     * 0 until the first successful push or applied pull. This value is sent to the site as
     * known_version.
     */
    private final AtomicLong knownVersion = new AtomicLong(0);
    /**
     * Set from just before the pull until its callback ends. Overlapping runs skip instead of
     * writing the file twice.
     */
    private final AtomicBoolean applying = new AtomicBoolean(false);

    private volatile boolean lastPullOk = false;
    private volatile long lastSuccessfulSync = -1;

    public SyncTask(WebPatPlugin plugin, ApiClient apiClient, StorageYmlManager storageManager) {
        this.plugin = plugin;
        this.apiClient = apiClient;
        this.storageManager = storageManager;
    }

    @Override
    public void run() {
        // Se stiamo ancora scrivendo le modifiche arrivate dal sito, non chiediamo nulla per evitare loop.
        if (applying.get()) {
            return;
        }

        // Prima di chiedere al sito, controlliamo se l'utente ha modificato il file a mano:
        // in quel caso mandiamo noi lo stato locale al sito.
        if (storageManager.hasChangedOnDisk()) {
            try {
                StorageData local = storageManager.readCurrentState();
                // Il pull parte solo dopo la risposta al push, così i dati vecchi del sito non coprono le modifiche locali.
                CountDownLatch pushed = new CountDownLatch(1);
                // pushState calls this both on a response and on a transport failure, which
                // releases the await below.
                apiClient.pushState(local, version -> {
                    if (version >= 0) {
                        knownVersion.set(version);
                    } else {
                        storageManager.markChangedOnDisk();
                    }
                    pushed.countDown();
                });
                // Blocks the thread running this task until the push is answered.
                pushed.await();
            } catch (InterruptedException e) {
                // Il server si sta fermando mentre aspettiamo il push: niente pull.
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                // A read error skips the push but still lets the pull run.
                plugin.getLogger().warning("Could not read storage.yml for push: " + e.getMessage());
            }
        }

        applying.set(true);
        try {
            // This callback runs on an HTTP thread and clears applying on every path.
            apiClient.pull(knownVersion.get(), result -> {
                try {
                    lastPullOk = result.ok;
                    if (result.ok) {
                        lastSuccessfulSync = System.currentTimeMillis();
                    }
                    if (result.ok && result.changed && result.data != null) {
                        storageManager.writeState(result.data);
                        knownVersion.set(result.version);
                        plugin.getLogger().info("storage.yml updated from the web panel (version " + result.version + ").");
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("Error applying changes received from the site: " + e.getMessage());
                } finally {
                    applying.set(false);
                }
            });
        } catch (RuntimeException e) {
            // La richiesta non è partita (es. site-url senza http://): il prossimo giro deve poter riprovare.
            applying.set(false);
            throw e;
        }
    }

    public boolean isOnline() {
        return lastPullOk;
    }

    public long lastSuccessfulSync() {
        return lastSuccessfulSync;
    }

    public long knownVersion() {
        return knownVersion.get();
    }
}
