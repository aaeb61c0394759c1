/*
 * Converts between a storage.yml file under the server's plugins folder and StorageData.
 * readCurrentState puts global.commands into a leading default group and turns each groups.<name>
 * entry into a non-default group. writeState loads the existing YAML, replaces the global and
 * groups sections while keeping other top-level keys, writes it back in block style and may
 * dispatch a configured reload command. lastKnownModified holds the file's timestamp from this
 * class's last read or write, which lets hasChangedOnDisk notice edits made by anyone else.
 */
package de.oblelia.webpat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.representer.Representer;

public class StorageYmlManager {

    private static final String GLOBAL_KEY = "global";
    private static final String GLOBAL_COMMANDS_KEY = "commands";
    private static final String GROUPS_KEY = "groups";
    private static final String PRIORITY_KEY = "priority";
    private static final int DEFAULT_PRIORITY = 1;

    private final WebPatPlugin plugin;
    private final String relativePath;
    /**
     * -1 means not read or written yet, so the first check after construction or after
     * markChangedOnDisk normally reports a change for an existing file.
     */
    private long lastKnownModified = -1;

    public StorageYmlManager(WebPatPlugin plugin, String relativePath) {
        this.plugin = plugin;
        this.relativePath = relativePath;
    }

    private File resolveFile() {
        // Il path è relativo alla cartella "plugins/".
        File pluginsFolder = plugin.getDataFolder().getParentFile();
        return new File(pluginsFolder, relativePath);
    }

    public boolean storageFileExists() {
        return resolveFile().exists();
    }

    // True se il file su disco è stato modificato dall'ultima volta che lo abbiamo letto noi.
    public boolean hasChangedOnDisk() {
        File file = resolveFile();
        if (!file.exists()) {
            return false;
        }
        // Only inequality is tested, so any different timestamp, older or newer, counts as a
        // change, while a missing file never does.
        return file.lastModified() != lastKnownModified;
    }

    // Dopo un push fallito il file torna a risultare modificato, così il prossimo giro lo rimanda.
    public void markChangedOnDisk() {
        lastKnownModified = -1;
    }

    // Legge la struttura proAntiTab dal file e la traduce nel formato usato dal sito.
    @SuppressWarnings("unchecked")
    public synchronized StorageData readCurrentState() throws Exception {
        File file = resolveFile();
        StorageData data = new StorageData();

        // Aggiungiamo subito il gruppo di default.
        StorageData.GroupData defaultGroup = new StorageData.GroupData(StorageData.DEFAULT_GROUP_NAME, true, DEFAULT_PRIORITY);
        // Added first, so the result always has the default group at index 0, even when the file
        // is missing or empty.
        data.groups.add(defaultGroup);

        if (!file.exists()) {
            plugin.getLogger().warning("ProAntiTab's storage.yml not found at " + file.getAbsolutePath()
                    + " - starting from an empty configuration.");
            return data;
        }

        // Recorded before parsing, so the next hasChangedOnDisk returns false until the file's
        // timestamp moves again.
        lastKnownModified = file.lastModified();

        Yaml yaml = new Yaml();
        Map<String, Object> root;
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            Object loaded = yaml.load(reader);
            // An empty file loads as null, and any top-level value that is not a map is treated as
            // an empty document.
            root = (loaded instanceof Map) ? (Map<String, Object>) loaded : new LinkedHashMap<>();
        }

        // global.commands → gruppo di default
        Object globalSection = root.get(GLOBAL_KEY);
        if (globalSection instanceof Map) {
            Object commandsObj = ((Map<String, Object>) globalSection).get(GLOBAL_COMMANDS_KEY);
            if (commandsObj instanceof List) {
                for (Object line : (List<Object>) commandsObj) {
                    // String.valueOf turns non-text entries into text, e.g. 42 becomes "42" and a
                    // null entry becomes "null".
                    defaultGroup.commands.add(String.valueOf(line));
                }
            }
        }

        // groups.<nome>.{priority, commands}
        Object groupsSection = root.get(GROUPS_KEY);
        if (groupsSection instanceof Map) {
            Map<String, Object> groupsMap = (Map<String, Object>) groupsSection;
            for (Map.Entry<String, Object> entry : groupsMap.entrySet()) {
                int priority = DEFAULT_PRIORITY;
                List<Object> commandLines = Collections.emptyList();

                // A group whose value is not a map, such as vip: null, keeps priority 1 and no
                // commands.
                if (entry.getValue() instanceof Map) {
                    Map<String, Object> groupMap = (Map<String, Object>) entry.getValue();
                    Object prio = groupMap.get(PRIORITY_KEY);
                    if (prio instanceof Number) {
                        priority = ((Number) prio).intValue();
                    }
                    Object commandsObj = groupMap.get("commands");
                    if (commandsObj instanceof List) {
                        commandLines = (List<Object>) commandsObj;
                    }
                }

                StorageData.GroupData g = new StorageData.GroupData(entry.getKey(), false, priority);
                for (Object line : commandLines) {
                    g.commands.add(String.valueOf(line));
                }
                data.groups.add(g);
            }
        }

        return data;
    }

    // Scrive lo stato ricevuto dal sito nel file, preservando le altre sezioni.
    @SuppressWarnings("unchecked")
    public synchronized void writeState(StorageData data) throws Exception {
        File file = resolveFile();
        file.getParentFile().mkdirs();

        // The existing YAML is loaded so that top-level keys other than global and groups are
        // written back unchanged.
        Map<String, Object> root;
        if (file.exists()) {
            Yaml reader = new Yaml();
            try (InputStreamReader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                Object loaded = reader.load(r);
                root = (loaded instanceof Map) ? (Map<String, Object>) loaded : new LinkedHashMap<>();
            }
        } else {
            root = new LinkedHashMap<>();
        }

        // Ricostruiamo global.commands dal gruppo di default.
        StorageData.GroupData defaultGroup = data.findGroup(StorageData.DEFAULT_GROUP_NAME);
        Map<String, Object> globalMap = new LinkedHashMap<>();
        globalMap.put(GLOBAL_COMMANDS_KEY, defaultGroup != null ? defaultGroup.commands : new ArrayList<>());
        root.put(GLOBAL_KEY, globalMap);

        // Ricostruiamo groups.* sostituendo la sezione in blocco.
        Map<String, Object> groupsMap = new LinkedHashMap<>();
        for (StorageData.GroupData g : data.groups) {
            // Flagged groups are skipped here, so their commands reach the file only through
            // global.commands, and only when they are also named default.
            if (g.isDefault) {
                continue;
            }
            Map<String, Object> groupMap = new LinkedHashMap<>();
            // Zero or negative priorities are written as 1, e.g. -5 becomes 1.
            groupMap.put(PRIORITY_KEY, g.priority > 0 ? g.priority : DEFAULT_PRIORITY);
            groupMap.put("commands", new ArrayList<>(g.commands));
            groupsMap.put(g.name, groupMap);
        }
        root.put(GROUPS_KEY, groupsMap);

        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setPrettyFlow(true);
        Yaml writer = new Yaml(new Representer(options), options);

        try (FileWriter fw = new FileWriter(file, StandardCharsets.UTF_8)) {
            writer.dump(root, fw);
        }
        // Stored after writing so that this write is not later taken for a manual edit and pushed
        // back.
        lastKnownModified = file.lastModified();

        // Se c'è un comando di reload configurato, lo eseguiamo via console.
        String reloadCommand = plugin.getConfig().getString("reload-command", "");
        if (reloadCommand != null && !reloadCommand.isBlank()) {
            // runTask moves the dispatch onto the server main thread, since writeState can be
            // called from the HTTP client's callback thread.
            Bukkit.getScheduler().runTask(plugin, () ->
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), reloadCommand));
        }
    }
}
