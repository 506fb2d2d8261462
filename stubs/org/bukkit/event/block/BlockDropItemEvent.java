/* Stand-in for Paper's API, written for this project: items removed from getItems are not spawned. */
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class BlockDropItemEvent extends Event {
    private final Player player;
    private final List<Item> items;

    public BlockDropItemEvent(Player player, List<Item> items) {
        this.player = player;
        this.items = items;
    }

    public Player getPlayer() { return player; }

    public List<Item> getItems() { return items; }
}
