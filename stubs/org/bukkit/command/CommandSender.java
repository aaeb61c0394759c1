// Stand-in dell'API Bukkit: chi esegue un comando (console o giocatore).
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
}
