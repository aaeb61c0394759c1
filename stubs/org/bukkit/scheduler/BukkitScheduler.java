// Stand-in dell'API Bukkit: lo scheduler del server (1 tick = 50 ms).
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitScheduler {
    /**
     * These return void here, unlike Bukkit, which returns a BukkitTask.
     */
    void runTask(JavaPlugin plugin, Runnable task);

    void runTaskLater(JavaPlugin plugin, Runnable task, long delayTicks);

    void runTaskAsynchronously(JavaPlugin plugin, Runnable task);
}
