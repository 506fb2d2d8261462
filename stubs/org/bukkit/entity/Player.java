/*
 * Stand-in for Paper's API and server, written for this project: a player and the native actions a
 * server performs for it (left click, break, quit, join, teleport), plus the client's side of the
 * plugin channels: the channels it listens on and the messages it received.
 */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.EntityEffect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.plugin.Plugin;

public class Player implements Entity {
    private final Server server;
    private final String name;
    private final UUID uniqueId = UUID.randomUUID();
    private final PlayerInventory inventory = new PlayerInventory();
    private final Set<String> channels = new HashSet<>();
    private final Map<String, List<byte[]>> received = new HashMap<>();
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean online = true;
    private int totalExperience;

    public Player(Server server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.location = location.clone();
    }

    public String getName() { return name; }

    public UUID getUniqueId() { return uniqueId; }

    public PlayerInventory getInventory() { return inventory; }

    public GameMode getGameMode() { return gameMode; }

    public void setGameMode(GameMode mode) { gameMode = mode; }

    @Override
    public Location getLocation() { return location.clone(); }

    public World getWorld() { return location.getWorld(); }

    public boolean isOnline() { return online; }

    public void giveExp(int amount) { totalExperience += amount; }

    public int getTotalExperience() { return totalExperience; }

    public Set<String> getListeningPluginChannels() { return Set.copyOf(channels); }

    /** The client registers a channel it listens on. */
    public void addChannel(String channel) { channels.add(channel); }

    /** Reaches the client only while the plugin registered the outgoing channel and the client listens on it. */
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel) || !channels.contains(channel)) return;
        received.computeIfAbsent(channel, key -> new ArrayList<>()).add(message.clone());
    }

    /** What the client received on the channel, oldest first; the list can be cleared. */
    public List<byte[]> getReceivedMessages(String channel) {
        return received.computeIfAbsent(channel, key -> new ArrayList<>());
    }

    /** Shown only by a client's renderer, which this server has not. */
    public void playEffect(EntityEffect effect) {
    }

    public void leftClick(Block block, BlockFace face) {
        server.getPluginManager().callEvent(new PlayerInteractEvent(this, Action.LEFT_CLICK_BLOCK, block, face));
    }

    /**
     * Breaks the block as a server does for the player: fires BlockBreakEvent with the block's
     * experience; unless cancelled, takes the drops for the held tool, turns the block to air, fires
     * BlockDropItemEvent and leaves its items and the remaining experience in the world, and wears a
     * held tool by one. A creative player gets no drops, experience or wear.
     */
    public boolean breakBlock(Block block) {
        final ItemStack tool = inventory.getItemInMainHand();
        final boolean creative = gameMode == GameMode.CREATIVE;
        final Collection<ItemStack> drops = creative ? List.of() : block.getDrops(tool, this);
        final BlockBreakEvent event = new BlockBreakEvent(block, this);
        if (!drops.isEmpty()) event.setExpToDrop(block.getType().getExperience());
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        final Location center = block.getLocation().add(0.5D, 0.5D, 0.5D);
        block.setType(Material.AIR, true);
        final List<Item> items = new ArrayList<>();
        if (event.isDropItems()) for (ItemStack drop : drops) items.add(new Item(drop, center));
        if (!items.isEmpty()) {
            final BlockDropItemEvent dropEvent = new BlockDropItemEvent(this, items);
            server.getPluginManager().callEvent(dropEvent);
            if (!dropEvent.isCancelled()) for (Item item : items) block.getWorld().spawnItem(item);
        }
        if (event.getExpToDrop() > 0) block.getWorld().addExperienceOrbs(event.getExpToDrop());
        if (creative || tool.getType().getMaxDurability() <= 0) return true;
        final PlayerItemDamageEvent wear = new PlayerItemDamageEvent(this, tool, 1);
        server.getPluginManager().callEvent(wear);
        if (wear.isCancelled()) return true;
        final Damageable meta = (Damageable) tool.getItemMeta();
        meta.setDamage(meta.getDamage() + wear.getDamage());
        tool.setItemMeta(meta);
        inventory.setItemInMainHand(meta.getDamage() >= tool.getType().getMaxDurability() ? null : tool);
        return true;
    }

    public void quit() {
        server.getPluginManager().callEvent(new PlayerQuitEvent(this));
        online = false;
    }

    public void join() { online = true; }

    public boolean teleport(Location destination) {
        final World from = getWorld();
        location = destination.clone();
        if (from != getWorld()) server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this));
        return true;
    }
}
