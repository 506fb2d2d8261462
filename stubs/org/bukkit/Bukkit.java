/*
 * Stand-in for Paper's API, written for this project: the static access to the one running
 * Server that the stand-in server sets when it is created.
 */
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static void setServer(Server running) { server = running; }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }

    public static Player getPlayer(UUID id) { return server.getPlayer(id); }

    public static World getWorld(UUID id) { return server.getWorld(id); }
}
