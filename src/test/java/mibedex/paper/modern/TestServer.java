/*
 * Test helper: the stand-in server with one world and one player holding a diamond pickaxe, the
 * plug-in loaded from plugin.yml and enabled, and the player's client speaking on the channel.
 */
package mibedex.paper.modern;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import mibedex.protocol.ClientHello;
import mibedex.protocol.ClientState;
import mibedex.protocol.ProtocolCodec;
import mibedex.protocol.ProtocolFrame;
import mibedex.protocol.ProtocolMessage;
import mibedex.protocol.ServerError;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;

/**
 * Each test builds its own instance, and the constructor runs in a fixed order: the config file
 * first, then the server, world and player with a pickaxe and the channel, and last the plug-in is
 * loaded and enabled, so all of these exist when it starts.
 */
final class TestServer {
    static final String CHANNEL = "mibedex:protocol";

    final Server server;
    final World world;
    final Player player;
    final ModernMibedexPlugin plugin;
    private final ProtocolCodec codec = new ProtocolCodec();

    /** configLines, when given, are written as plugins/Mibedex/config.yml before the start. */
    TestServer(Path folder, String... configLines) throws Exception {
        // With no lines no file is written, so the plug-in starts without a config.yml; the path
        // sits under folder/plugins, the same folder the Server uses for plug-ins.
        if (configLines.length > 0) {
            final Path config = folder.resolve("plugins/Mibedex/config.yml");
            Files.createDirectories(config.getParent());
            Files.write(config, List.of(configLines));
        }
        // The Server constructor also sets itself as the static server behind Bukkit, so the
        // newest TestServer wins for static lookups.
        server = new Server(folder.toFile());
        world = server.createWorld();
        // Yaw 180 looks along -z (north), from block (0, 64, 6).
        player = server.addPlayer("Miner", new Location(world, 0.5D, 64D, 6.5D, 180F, 0F));
        player.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_PICKAXE));
        player.addChannel(CHANNEL);
        plugin = (ModernMibedexPlugin) server.getPluginManager().loadPlugin();
        server.getPluginManager().enablePlugin(plugin);
    }

    /**
     * Sends as the default player.
     */
    void send(ProtocolMessage message) throws Exception { send(player, message); }

    void send(Player from, ProtocolMessage message) throws Exception {
        // Wraps the message in a frame of the current version before encoding; encoding failures
        // surface as the codec's exception.
        sendBytes(from, codec.encode(ProtocolFrame.current(message)));
    }

    /**
     * Raw bytes skip the codec, so a test can deliver any frame, malformed ones included.
     */
    void sendBytes(Player from, byte[] frame) { server.getMessenger().dispatchIncomingMessage(from, CHANNEL, frame); }

    List<ProtocolMessage> replies() throws Exception { return replies(player); }

    /** Decodes and forgets what the client received. */
    List<ProtocolMessage> replies(Player to) throws Exception {
        final List<ProtocolMessage> messages = new ArrayList<>();
        // Frames are decoded in the order received; a frame that fails to decode throws before the
        // clear below, so the list is then left as it was.
        for (byte[] frame : to.getReceivedMessages(CHANNEL)) messages.add(codec.decode(frame).message());
        to.getReceivedMessages(CHANNEL).clear();
        return messages;
    }

    ServerError error() throws Exception {
        final List<ProtocolMessage> replies = replies();
        // Drains every reply, fails unless exactly one arrived, and the cast fails unless that one
        // is a ServerError.
        assertEquals(1, replies.size(), "one reply");
        return (ServerError) replies.get(0);
    }

    /** Handshake with every capability and the pattern turned on. */
    void activate(String pattern) throws Exception {
        // Accepts only major 1 up to minor 0 and asks for capabilities 31, the five low bits.
        send(new ClientHello(1, 1, 0, 31L, "test"));
        send(new ClientState(true, 1L, pattern));
        // Exactly two replies, the ServerHello and the ConfigSnapshot, mean the state was accepted
        // without an error; draining them here gives each test an empty queue.
        assertEquals(2, replies().size(), "hello and snapshot only");
    }

    /**
     * Takes the type first, unlike World.setType.
     */
    void set(Material type, int x, int y, int z) { world.setType(x, y, z, type); }

    /**
     * One call to server.tick runs the scheduler for one tick.
     */
    void ticks(int count) { for (int tick = 0; tick < count; tick++) server.tick(); }

    /**
     * The main-hand item's meta is cast to Damageable, so the tool in hand must be one whose meta
     * has a damage value.
     */
    int damage() { return ((Damageable) player.getInventory().getItemInMainHand().getItemMeta()).getDamage(); }

    int inInventory(Material type) {
        int amount = 0;
        // Counts across every stack of the type, skipping empty slots.
        for (ItemStack item : player.getInventory().getContents()) if (item != null && item.getType() == type) amount += item.getAmount();
        return amount;
    }
}
