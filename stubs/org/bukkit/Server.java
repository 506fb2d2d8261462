/*
 * Stand-in for Paper's API and server, written for this project: a plain server that holds the
 * worlds, the players, the plug-ins, their channels and the scheduler, and advances one tick at a
 * time on the thread that created it. Plug-ins live in plugins/<name>/ under the given folder.
 */
package org.bukkit;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final Thread primaryThread = Thread.currentThread();
    private final File pluginsFolder;
    private final PluginManager pluginManager = new PluginManager(this);
    private final Messenger messenger = new Messenger();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<UUID, World> worlds = new HashMap<>();
    private final Map<UUID, Player> players = new HashMap<>();

    public Server(File folder) {
        pluginsFolder = new File(folder, "plugins");
        Bukkit.setServer(this);
    }

    public PluginManager getPluginManager() { return pluginManager; }

    public Messenger getMessenger() { return messenger; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public File getPluginsFolder() { return pluginsFolder; }

    public boolean isPrimaryThread() { return Thread.currentThread() == primaryThread; }

    public World createWorld() {
        final World world = new World();
        worlds.put(world.getUID(), world);
        return world;
    }

    public Player addPlayer(String name, Location location) {
        final Player player = new Player(this, name, location);
        players.put(player.getUniqueId(), player);
        return player;
    }

    /** The player with this id while online, else null. */
    public Player getPlayer(UUID id) {
        final Player player = players.get(id);
        return player != null && player.isOnline() ? player : null;
    }

    public World getWorld(UUID id) { return worlds.get(id); }

    /** Runs the tasks that are due on the next tick. */
    public void tick() { scheduler.tick(); }
}
