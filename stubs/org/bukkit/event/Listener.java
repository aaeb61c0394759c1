// Stand-in dell'API Bukkit.
package org.bukkit.event;

public interface Listener {
}
