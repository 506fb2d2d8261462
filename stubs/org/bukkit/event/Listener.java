/* Stand-in for Paper's API, written for this project: a holder of @EventHandler methods. */
package org.bukkit.event;

public interface Listener {
}
