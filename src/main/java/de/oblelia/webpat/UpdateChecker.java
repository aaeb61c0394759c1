/*
 * Checks once, in the background, what the newest published version is and remembers whether it
 * differs from the running one. checkAsync runs the blocking fetch on an asynchronous scheduler
 * thread and fills latestVersion and updateAvailable. onPlayerJoin reads those fields and, for
 * operators or holders of webpat.admin, sends a chat notice two seconds later. Until a fetch
 * succeeds, the join handler does nothing.
 */
package de.oblelia.webpat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class UpdateChecker implements Listener {

    private static final String PROJECT_ID = "CHANGE-ME";
    // L'indirizzo base dell'API si cambia con -Dwebpat.update-api (default: Modrinth).
    private static final String API_PATH = "/v2/project/" + PROJECT_ID + "/version";
    private static final String DOWNLOAD_URL = "https://modrinth.com/plugin/" + PROJECT_ID;

    private final WebPatPlugin plugin;
    /**
     * Both are written only by checkAsync after a successful fetch, so a failed fetch leaves them
     * at null and false.
     */
    private String latestVersion = null;
    private boolean updateAvailable = false;

    public UpdateChecker(WebPatPlugin plugin) {
        this.plugin = plugin;
    }

    /** Controlla in background se esiste una versione più recente. */
    public void checkAsync() {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String current = plugin.getDescription().getVersion();
            String latest  = fetchLatestVersion();

            if (latest == null) {
                plugin.getLogger().warning("[UpdateChecker] Could not reach Modrinth to check for updates.");
                return;
            }

            latestVersion = latest;

            // Only inequality is tested, ignoring case, not which version is newer.
            if (!latest.equalsIgnoreCase(current)) {
                updateAvailable = true;
                // Console warning
                plugin.getLogger().warning("[UpdateChecker] There is a new update (version: " + latest
                        + "), you have " + current + ". Download it here: " + DOWNLOAD_URL);
            } else {
                plugin.getLogger().info("[UpdateChecker] Plugin is up to date (" + current + ").");
            }
        });
    }

    /** Notifica in-game al login per OP e permessi webpat.admin. */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e) {
        // Read on every join, so the setting gates the in-game notice but not the console check
        // done in checkAsync.
        if (!plugin.getConfig().getBoolean("check-updates", true)) return;
        if (!updateAvailable || latestVersion == null) return;

        Player player = e.getPlayer();
        if (!player.isOp() && !player.hasPermission("webpat.admin")) return;

        String current = plugin.getDescription().getVersion();

        // Con un ritardo, così il messaggio arriva dopo gli altri messaggi del login.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The player may have left during the 40-tick delay, and the messages are then
            // skipped.
            if (!player.isOnline()) return;
            player.sendMessage(
                ChatColor.RED + "" + ChatColor.BOLD + "[WebPAT] "
                        + ChatColor.YELLOW + "There is a new update "
                        + ChatColor.WHITE + "(version: " + latestVersion + ")"
                        + ChatColor.YELLOW + ", you have "
                        + ChatColor.WHITE + current
                        + ChatColor.YELLOW + "."
            );
            player.sendMessage(
                    ChatColor.YELLOW + "Download it here: "
                            + ChatColor.AQUA + DOWNLOAD_URL
            );
        }, 40L); // 2 secondi dopo il join
    }

    // Chiama l'API Modrinth e ritorna la versione dell'ultima release, null se qualcosa va male.
    private String fetchLatestVersion() {
        try {
            HttpURLConnection conn =
                    (HttpURLConnection) new URL(System.getProperty("webpat.update-api", "https://api.modrinth.com") + API_PATH).openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "WebPAT/" + plugin.getDescription().getVersion());
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            // Any status other than 200 returns null with no log here, and checkAsync reports the
            // failure.
            if (conn.getResponseCode() != 200) return null;

            try (InputStream in = conn.getInputStream()) {
                try (Scanner sc = new Scanner(in)) {
                    // The \A delimiter makes the whole body one token. An empty body throws, which
                    // the outer catch turns into null.
                    String json = sc.useDelimiter("\\A").next();
                    // Parsing minimale senza librerie esterne: cerca il primo "version_number"
                    String key = "\"version_number\":\"";
                    // The first occurrence wins and the match is exact, so whitespace after the
                    // colon gives null. For ..."version_number":"1.4.2",... start lands on the 1
                    // and end on the closing quote, returning 1.4.2.
                    int idx = json.indexOf(key);
                    if (idx < 0) return null;
                    int start = idx + key.length();
                    int end   = json.indexOf("\"", start);
                    if (end < 0) return null;
                    return json.substring(start, end);
                }
            }
        } catch (Exception e) {
            return null; // silently fail — update check is not critical
        }
    }
}
