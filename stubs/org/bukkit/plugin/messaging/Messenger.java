/*
 * Stand-in for Paper's API and server, written for this project: the plugins' registered channels.
 * A client's message reaches the listeners registered for its channel.
 */
package org.bukkit.plugin.messaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class Messenger {
    private final List<Incoming> incoming = new ArrayList<>();
    private final Map<Plugin, Set<String>> outgoing = new HashMap<>();

    /**
     * Any channel name passes here; Paper throws for a name not in namespace:key form.
     */
    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.add(new Incoming(plugin, channel, listener));
    }

    public void unregisterIncomingPluginChannel(Plugin plugin) { incoming.removeIf(entry -> entry.plugin == plugin); }

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.computeIfAbsent(plugin, key -> new HashSet<>()).add(channel);
    }

    public void unregisterOutgoingPluginChannel(Plugin plugin) { outgoing.remove(plugin); }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.getOrDefault(plugin, Set.of()).contains(channel);
    }

    /** A message from the player's client. */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (Incoming entry : new ArrayList<>(incoming)) {
            // A listener's exception propagates here; Paper catches and logs it.
            if (entry.channel.equals(channel)) entry.listener.onPluginMessageReceived(channel, source, message);
        }
    }

    private record Incoming(Plugin plugin, String channel, PluginMessageListener listener) {
    }
}
