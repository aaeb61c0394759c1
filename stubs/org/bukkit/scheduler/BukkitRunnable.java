// Stand-in dell'API Bukkit: un task che si può avviare a intervalli e fermare.
package org.bukkit.scheduler;

import java.util.concurrent.Future;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {

    private Future<?> timer;

    public void runTaskTimerAsynchronously(JavaPlugin plugin, long delayTicks, long periodTicks) {
        timer = plugin.getServer().runTaskTimerAsynchronously(this, delayTicks, periodTicks);
    }

    /**
     * An unscheduled cancel does nothing here, unlike Bukkit, which throws IllegalStateException.
     */
    public void cancel() {
        if (timer != null) {
            timer.cancel(false);
        }
    }
}
