/*
 * Example for the stand-in server (not part of the plug-in jar): plays the Paper server and the
 * Mibedex client. It starts a world with a diamond ore vein in stone and a player with a diamond
 * pickaxe, loads the plug-in from plugin.yml (its settings in plugins/Mibedex/config.yml under the
 * working directory), shakes hands on mibedex:protocol, turns on the pattern named by the first
 * argument (vein when none), breaks one ore block and prints what the operation did.
 */
package mibedex.example;

import java.io.File;
import java.util.List;

import mibedex.protocol.ClientHello;
import mibedex.protocol.ClientState;
import mibedex.protocol.ConfigSnapshot;
import mibedex.protocol.ProtocolCodec;
import mibedex.protocol.ProtocolException;
import mibedex.protocol.ProtocolFrame;
import mibedex.protocol.ProtocolMessage;
import mibedex.protocol.ServerError;
import mibedex.protocol.ServerHello;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.plugin.Plugin;

public final class MibedexExample {
    private static final String CHANNEL = "mibedex:protocol";
    private static final ProtocolCodec CODEC = new ProtocolCodec();

    public static void main(String[] args) throws ProtocolException {
        final String pattern = args.length > 0 ? args[0] : "vein";
        final Server server = new Server(new File("."));
        final World world = server.createWorld();
        for (int x = -5; x <= 5; x++) for (int y = 58; y <= 68; y++) for (int z = -5; z <= 5; z++) world.setType(x, y, z, Material.STONE);
        final int[][] vein = {{0, 63, 0}, {0, 64, 0}, {1, 64, 0}, {1, 65, -1}, {-1, 62, 0}, {-1, 62, 1}, {-2, 61, 1}};
        for (int[] ore : vein) world.setType(ore[0], ore[1], ore[2], Material.DIAMOND_ORE);
        // Standing south of the vein and looking north (yaw 180), as a miner facing the wall.
        final Player player = server.addPlayer("Miner", new Location(world, 0.5D, 62D, 6.5D, 180F, 0F));
        player.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_PICKAXE));
        final Plugin plugin = server.getPluginManager().loadPlugin();
        server.getPluginManager().enablePlugin(plugin);

        player.addChannel(CHANNEL);
        send(server, player, new ClientHello(1, 1, 0, 31L, "mibedex-example"));
        ConfigSnapshot snapshot = null;
        for (ProtocolMessage reply : replies(player)) {
            if (reply instanceof ServerHello hello) {
                System.out.println("ServerHello: accepted=" + hello.accepted() + " version=" + hello.major() + "."
                        + hello.minor() + " capabilities=" + hello.negotiatedCapabilities() + " frame limit="
                        + hello.maximumFrameBytes() + " build=" + hello.endpointBuild());
            } else if (reply instanceof ConfigSnapshot config) {
                snapshot = config;
                System.out.println("ConfigSnapshot: revision=" + config.revision() + " flags=" + config.ruleFlags()
                        + " max blocks=" + config.maximumBlocks() + " vein depth=" + config.maximumVeinDepth()
                        + " tunnel length=" + config.tunnelLength() + " square size=" + config.squareSize()
                        + " patterns=" + config.allowedPatterns());
            }
        }
        if (snapshot == null) return;
        send(server, player, new ClientState(true, snapshot.revision(), pattern));
        replies(player).forEach(reply -> System.out.println("Refused: " + describe(reply)));

        final Block start = world.getBlockAt(0, 63, 0);
        player.leftClick(start, BlockFace.SOUTH);
        player.breakBlock(start);
        // The operation is over once no block has broken for longer than the largest break delay.
        int broken = countAir(world);
        for (int idle = 0; idle <= 21; ) {
            server.tick();
            final int now = countAir(world);
            idle = now == broken ? idle + 1 : 0;
            broken = now;
        }
        System.out.println("Pattern " + pattern + ": " + broken + " blocks broken");
        for (ItemStack item : player.getInventory().getContents()) if (item != null) System.out.println("Inventory: " + item);
        System.out.println("Experience: " + player.getTotalExperience());
        final ItemStack tool = player.getInventory().getItemInMainHand();
        System.out.println("Tool damage: " + ((Damageable) tool.getItemMeta()).getDamage() + " of " + tool.getType().getMaxDurability());
        server.getPluginManager().disablePlugin(plugin);
    }

    private static void send(Server server, Player player, ProtocolMessage message) throws ProtocolException {
        server.getMessenger().dispatchIncomingMessage(player, CHANNEL, CODEC.encode(ProtocolFrame.current(message)));
    }

    private static List<ProtocolMessage> replies(Player player) throws ProtocolException {
        final List<byte[]> received = player.getReceivedMessages(CHANNEL);
        final ProtocolMessage[] messages = new ProtocolMessage[received.size()];
        for (int index = 0; index < messages.length; index++) messages[index] = CODEC.decode(received.get(index)).message();
        received.clear();
        return List.of(messages);
    }

    private static String describe(ProtocolMessage message) {
        return message instanceof ServerError error ? "error " + error.code() + " " + error.message() : message.type().toString();
    }

    private static int countAir(World world) {
        int air = 0;
        for (int x = -5; x <= 5; x++) for (int y = 58; y <= 68; y++) for (int z = -5; z <= 5; z++) if (world.getType(x, y, z).isAir()) air++;
        return air;
    }
}
