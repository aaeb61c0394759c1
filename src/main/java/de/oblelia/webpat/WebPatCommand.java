/*
 * Handles the plugin's command: the first argument selects trust, sync, status or reload, and
 * anything else, or no argument, prints the usage lines. trust checks TrustManager's in-memory
 * set, asks the site through ApiClient, then returns to the main thread before recording the code
 * and replying. sync and reload call into the plugin, and status reads SyncTask and TrustManager.
 * All text shown comes from MessagesManager keys.
 */
package de.oblelia.webpat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class WebPatCommand implements CommandExecutor, TabCompleter {

    private final WebPatPlugin plugin;
    private final ApiClient apiClient;
    private final TrustManager trustManager;
    private final StorageYmlManager storageManager;
    private final MessagesManager messages;

    public WebPatCommand(WebPatPlugin plugin, ApiClient apiClient, TrustManager trustManager,
            StorageYmlManager storageManager, MessagesManager messages) {
        this.plugin = plugin;
        this.apiClient = apiClient;
        this.trustManager = trustManager;
        this.storageManager = storageManager;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sendUsage(sender);
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "trust" -> handleTrust(sender, args);
            case "sync" -> handleSync(sender);
            case "status" -> handleStatus(sender);
            case "reload" -> handleReload(sender);
            default -> sendUsage(sender);
        }
        // Always true, so Bukkit never prints the usage text from plugin.yml.
        return true;
    }

    private void handleTrust(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(messages.get("trust.usage"));
            return;
        }
        // Only args[1] is used, trimmed, and the same string goes to the local check, to the site
        // and to markConfirmed.
        String code = args[1].trim();
        if (trustManager.wasAlreadyConfirmed(code)) {
            sender.sendMessage(messages.get("trust.already-used"));
            return;
        }

        sender.sendMessage(messages.get("trust.checking"));
        // The callback runs on an HTTP client thread, and runTask moves markConfirmed and the
        // reply to the main thread. Only accepted codes are recorded, so a rejected code can be
        // tried again.
        apiClient.confirmTrust(code, ok -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (ok) {
                trustManager.markConfirmed(code);
                sender.sendMessage(messages.get("trust.success"));
            } else {
                sender.sendMessage(messages.get("trust.failure"));
            }
        }));
    }

    private void handleSync(CommandSender sender) {
        sender.sendMessage(messages.get("sync.forcing"));
        plugin.pushCurrentStorageToSite();
        // Sent as soon as pushCurrentStorageToSite returns.
        sender.sendMessage(messages.get("sync.sent"));
    }

    private void handleStatus(CommandSender sender) {
        SyncTask task = plugin.getSyncTask();
        // A null task counts as disconnected, and the version line is then left out.
        boolean online = task != null && task.isOnline();
        sender.sendMessage(messages.get("status.header"));
        sender.sendMessage((online ? messages.get("status.connected") : messages.get("status.disconnected"))
                + messages.get("status.to-panel"));
        if (task != null) {
            sender.sendMessage(messages.get("status.known-version", "version", task.knownVersion()));
        }
        sender.sendMessage(messages.get("status.confirmed-sessions", "count", trustManager.confirmedCount()));
    }

    private void handleReload(CommandSender sender) {
        // Settings are reloaded before the push is started.
        plugin.reloadSettings();
        plugin.pushCurrentStorageToSite();
        sender.sendMessage(messages.get("reload.done"));
    }

    private void sendUsage(CommandSender sender) {
        sender.sendMessage(messages.get("usage.header"));
        sender.sendMessage(messages.get("usage.trust"));
        sender.sendMessage(messages.get("usage.sync"));
        sender.sendMessage(messages.get("usage.status"));
        sender.sendMessage(messages.get("usage.reload"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            List<String> options = new ArrayList<>(List.of("trust", "sync", "status", "reload"));
            // Filters by prefix on the lower-cased argument, e.g. "s" keeps sync and status, and
            // an empty argument keeps all four.
            options.removeIf(o -> !o.startsWith(args[0].toLowerCase()));
            return options;
        }
        // No suggestions past the first argument, including the trust code.
        return Collections.emptyList();
    }
}
