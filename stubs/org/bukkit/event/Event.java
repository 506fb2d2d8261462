/*
 * Stand-in for Paper's API, written for this project. Every event here can be cancelled; handlers
 * with ignoreCancelled skip a cancelled one.
 */
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
