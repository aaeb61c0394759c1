// Stand-in dell'API Bukkit: la base di un plugin, preparata dal server stand-in (org.bukkit.Server).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {

    private Server server;
    private File dataFolder;
    private PluginDescriptionFile description;
    private Logger logger;
    private FileConfiguration config;

    // Chiamato dal server prima di onEnable.
    public final void init(Server server, File dataFolder, PluginDescriptionFile description, Logger logger) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.description = description;
        this.logger = logger;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginCommand getCommand(String name) {
        return server.getPluginCommand(name);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /**
     * Bukkit also takes the jar's config.yml as defaults; here a missing key gets only the
     * getter's own default.
     */
    public void reloadConfig() {
        Object loaded = null;
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                loaded = new Yaml().load(reader);
            } catch (IOException e) {
                logger.severe("Cannot load " + file + ": " + e.getMessage());
            }
        }
        config = new FileConfiguration(loaded instanceof Map<?, ?> map ? map : Map.of());
    }

    public void saveDefaultConfig() {
        saveResource("config.yml", false);
    }

    // Copia una risorsa del jar nella cartella del plugin (se non c'è già, o se replace).
    public void saveResource(String name, boolean replace) {
        File file = new File(dataFolder, name);
        // An existing file is skipped silently here; Bukkit logs a warning for it.
        if (file.exists() && !replace) {
            return;
        }
        file.getParentFile().mkdirs();
        // A resource missing from the jar ends in a NullPointerException here, while Bukkit throws
        // IllegalArgumentException.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(name)) {
            Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
