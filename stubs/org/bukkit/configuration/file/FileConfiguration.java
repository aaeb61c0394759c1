// Stand-in dell'API Bukkit: i valori di config.yml, con un default per le chiavi che mancano.
package org.bukkit.configuration.file;

import java.util.Map;

public class FileConfiguration {

    private final Map<?, ?> values;

    public FileConfiguration(Map<?, ?> values) {
        this.values = values;
    }

    public String getString(String path, String def) {
        Object value = values.get(path);
        return value != null ? String.valueOf(value) : def;
    }

    public int getInt(String path, int def) {
        // Keys are looked up only at the top level here; Bukkit follows dotted paths.
        return values.get(path) instanceof Number n ? n.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return values.get(path) instanceof Boolean b ? b : def;
    }
}
