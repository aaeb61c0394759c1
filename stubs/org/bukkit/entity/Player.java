// Stand-in dell'API Bukkit: un giocatore.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    boolean isOp();

    boolean hasPermission(String permission);

    boolean isOnline();
}
