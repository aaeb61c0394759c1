// Stand-in del server Minecraft (Bukkit/Paper), che qui non c'è: carica il plugin di plugin.yml con
// la cartella <cartella>/plugins/<nome>, registra i suoi comandi e lo abilita. Main thread a tick di
// 50 ms, un pool per i task asincroni. Dalla console (stdin) legge: un comando; un comando seguito da
// Tab (stampa i completamenti); "join NOME" (entra un op); "stop" o la fine dell'input (spegne).
// Avvio: java org.bukkit.Server <cartella>
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server implements BukkitScheduler, PluginManager {

    private final File folder;
    private final Consumer<String> out;
    private final CommandSender console;
    private final ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService asyncPool = Executors.newScheduledThreadPool(4);
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private JavaPlugin plugin;

    // out riceve ogni riga della console, senza codici colore.
    public Server(File folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
        this.console = message -> out.accept(strip(message));
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File(args.length > 0 ? args[0] : "server"), System.out::println);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            if (line.endsWith("\t")) {
                server.out.accept(String.join("  ", server.complete(line.substring(0, line.length() - 1))));
            } else if (line.startsWith("join ")) {
                server.join(line.substring(5).trim());
            } else if (!line.isBlank()) {
                server.command(line);
            }
        }
        server.stop();
    }

    public void start() throws Exception {
        Bukkit.server = this;
        Map<String, Object> yml;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(in);
        }
        String name = String.valueOf(yml.get("name"));
        if (yml.get("commands") instanceof Map<?, ?> map) {
            map.keySet().forEach(c -> commands.put(String.valueOf(c), new PluginCommand(String.valueOf(c))));
        }
        Logger logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                out.accept("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }
        };
        plugin = (JavaPlugin) Class.forName(String.valueOf(yml.get("main"))).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + name),
                new PluginDescriptionFile(name, String.valueOf(yml.get("version"))), logger);
        onMain(() -> {
            plugin.onEnable();
            return null;
        });
        out.accept("Enabled " + name + " v" + plugin.getDescription().getVersion());
    }

    public void command(String line) {
        onMain(() -> dispatchCommand(console, line));
    }

    public List<String> complete(String line) {
        String[] parts = line.trim().replaceFirst("^/", "").split(" +", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null || parts.length < 2) {
            return List.of();
        }
        return command.tabComplete(console, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    // Entra un giocatore op: i suoi messaggi vanno in console, preceduti dal suo nome.
    public void join(String name) {
        Player player = new Player() {
            @Override
            public void sendMessage(String message) {
                out.accept("[" + name + "] " + strip(message));
            }

            // Every joined player is op and holds every permission, where Bukkit reports the
            // player's real op state and permissions.
            @Override
            public boolean isOp() {
                return true;
            }

            @Override
            public boolean hasPermission(String permission) {
                return true;
            }

            @Override
            public boolean isOnline() {
                return true;
            }
        };
        out.accept(name + " joined the game");
        onMain(() -> {
            PlayerJoinEvent event = new PlayerJoinEvent(player);
            for (Listener listener : listeners) {
                for (Method method : listener.getClass().getMethods()) {
                    // Handlers run in registration order; Bukkit sorts them by EventPriority.
                    if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                        method.invoke(listener, event);
                    }
                }
            }
            return null;
        });
    }

    public void stop() {
        onMain(() -> {
            plugin.onDisable();
            return null;
        });
        out.accept("Disabled " + plugin.getDescription().getName());
        mainThread.shutdown();
        asyncPool.shutdownNow();
    }

    public BukkitScheduler getScheduler() {
        return this;
    }

    public PluginManager getPluginManager() {
        return this;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().replaceFirst("^/", "").split(" +");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: " + parts[0]);
            return false;
        }
        return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    @Override
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.add(listener);
    }

    /**
     * runTask, runTaskLater and runTaskAsynchronously return nothing here; Bukkit's return a
     * BukkitTask that can be cancelled.
     */
    @Override
    public void runTask(JavaPlugin plugin, Runnable task) {
        mainThread.execute(guarded(task));
    }

    @Override
    public void runTaskLater(JavaPlugin plugin, Runnable task, long delayTicks) {
        mainThread.schedule(guarded(task), delayTicks * 50, TimeUnit.MILLISECONDS);
    }

    @Override
    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        asyncPool.execute(guarded(task));
    }

    /**
     * Unlike BukkitScheduler, this takes no plugin and returns a Future rather than a BukkitTask;
     * each tick is exactly 50 ms.
     */
    public Future<?> runTaskTimerAsynchronously(Runnable task, long delayTicks, long periodTicks) {
        return asyncPool.scheduleAtFixedRate(guarded(task), delayTicks * 50, periodTicks * 50, TimeUnit.MILLISECONDS);
    }

    // Esegue sul main thread e aspetta la fine.
    private <T> T onMain(Callable<T> task) {
        try {
            return mainThread.submit(task).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // Come un server vero: un task che fallisce viene scritto in console e non ferma gli altri.
    private Runnable guarded(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                out.accept("[SEVERE] A task threw " + e);
            }
        };
    }

    private static String strip(String message) {
        return message.replaceAll("\u00a7.", "");
    }
}
