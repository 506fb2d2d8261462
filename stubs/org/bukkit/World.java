/*
 * Stand-in for Paper's API, written for this project: a world of blocks by position, air where
 * none is set, from height -64 up to 320. Every chunk is loaded unless unloaded here. Items dropped
 * in it and experience orbs left in it are kept and can be read back.
 */
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.inventory.ItemStack;

public class World {
    private final UUID uid = UUID.randomUUID();
    private final Map<String, Material> blocks = new HashMap<>();
    private final Set<String> unloadedChunks = new HashSet<>();
    private final List<Item> items = new ArrayList<>();
    private int experienceOrbs;

    public UUID getUID() { return uid; }

    public int getMinHeight() { return -64; }

    public int getMaxHeight() { return 320; }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public Material getType(int x, int y, int z) { return blocks.getOrDefault(x + "," + y + "," + z, Material.AIR); }

    public void setType(int x, int y, int z, Material type) { blocks.put(x + "," + y + "," + z, type); }

    public boolean isChunkLoaded(int chunkX, int chunkZ) { return !unloadedChunks.contains(chunkX + "," + chunkZ); }

    public void unloadChunk(int chunkX, int chunkZ) { unloadedChunks.add(chunkX + "," + chunkZ); }

    public Item dropItemNaturally(Location location, ItemStack item) {
        final Item entity = new Item(item, location);
        spawnItem(entity);
        return entity;
    }

    /** Fires ItemSpawnEvent and keeps the item in the world unless that is cancelled. */
    public void spawnItem(Item item) {
        final ItemSpawnEvent event = new ItemSpawnEvent(item);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) items.add(item);
    }

    public List<Item> getDroppedItems() { return items; }

    public void addExperienceOrbs(int amount) { experienceOrbs += amount; }

    public int getExperienceOrbs() { return experienceOrbs; }
}
