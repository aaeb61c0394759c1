/*
 * Loads command messages from messages.yml in the plugin's data folder into a nested map and
 * returns them by dotted key, turning '&' colour codes into Bukkit ones. The constructor runs
 * reload, so messages are ready once the object is built; reload writes the bundled file first
 * when none exists.
 */
package de.oblelia.webpat;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.bukkit.ChatColor;
import org.yaml.snakeyaml.Yaml;

// Messaggi dei comandi, presi da plugins/WebPAT/messages.yml (i codici '&' diventano colori).
public class MessagesManager {

    private final WebPatPlugin plugin;
    private Map<?, ?> messages = Map.of();

    public MessagesManager(WebPatPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            Object loaded = new Yaml().load(reader);
            // Empty or non-map YAML gives an empty map, so each get returns its own key; a read
            // failure keeps the earlier messages.
            messages = loaded instanceof Map<?, ?> map ? map : Map.of();
        } catch (Exception e) {
            plugin.getLogger().warning("Could not read messages.yml: " + e.getMessage());
        }
    }

    // "trust.usage" → sezione trust, chiave usage. Se manca, restituisce la chiave stessa.
    public String get(String key) {
        Object node = messages;
        for (String part : key.split("\\.")) {
            node = node instanceof Map<?, ?> map ? map.get(part) : null;
        }
        return ChatColor.translateAlternateColorCodes('&', node != null ? String.valueOf(node) : key);
    }

    // Come get(key), sostituendo {name} con value.
    public String get(String key, String name, Object value) {
        // Every {name} occurrence is replaced, after colour translation.
        return get(key).replace("{" + name + "}", String.valueOf(value));
    }
}
