/* One test a job of the plug-in, loaded by the stand-in server and driven as a client and a player. */
package mibedex.paper.modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import mibedex.protocol.Capabilities;
import mibedex.protocol.ClientHello;
import mibedex.protocol.ClientState;
import mibedex.protocol.ConfigSnapshot;
import mibedex.protocol.MessageType;
import mibedex.protocol.ProtocolMessage;
import mibedex.protocol.ServerError;
import mibedex.protocol.ServerHello;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerItemBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.enchantments.Enchantment;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test builds a new TestServer over its own temp folder; LOG is the one piece of state shared
 * by all tests.
 */
class MibedexJobsTest {
    private static final Logger LOGGER = Logger.getLogger("Mibedex");
    /**
     * Collects every message logged through the Mibedex logger during the run; tests that check it
     * clear it first.
     */
    private static final List<String> LOG = new ArrayList<>();

    static {
        // Registered once when the class loads, so messages from every later test land in LOG.
        LOGGER.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { LOG.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
    }

    /**
     * JUnit gives each test method a fresh directory, and the plug-in's config.yml is written
     * beneath it.
     */
    @TempDir
    Path folder;

    @Test
    void startAndStop() throws Exception {
        LOG.clear();
        final TestServer test = new TestServer(folder);
        // The first start writes the default config, with a block cap of 64.
        assertTrue(Files.readString(folder.resolve("plugins/Mibedex/config.yml")).contains("max-blocks-per-operation: 64"));
        assertTrue(LOG.contains("Mibedex protocol v1 listening on mibedex:protocol"));
        // A full handshake, whose two replies are the ServerHello and the ConfigSnapshot, as in
        // handshake.
        test.send(new ClientHello(1, 1, 0, 31L, "test"));
        assertEquals(2, test.replies().size());
        test.server.getPluginManager().disablePlugin(test.plugin);
        // Once the plug-in is disabled, the same hello gets no answer, even two ticks later.
        test.send(new ClientHello(1, 1, 0, 31L, "test"));
        test.ticks(2);
        assertTrue(test.replies().isEmpty());
    }

    @Test
    void handshake() throws Exception {
        final TestServer test = new TestServer(folder);
        // The range 0..3 includes major 1, and 0xFF asks for every low bit; 0xFF & supported = 31
        // keeps bits 0 to 4.
        test.send(new ClientHello(0, 3, 9, 0xFFL, "test"));
        final List<ProtocolMessage> replies = test.replies();
        final ServerHello hello = (ServerHello) replies.get(0);
        assertTrue(hello.accepted());
        assertEquals(31L, hello.negotiatedCapabilities());
        // frameChecks goes one byte over this 32000-byte limit.
        assertEquals(32000, hello.maximumFrameBytes());
        assertEquals("mibedex-bukkit-modern", hello.endpointBuild());
        final ConfigSnapshot snapshot = (ConfigSnapshot) replies.get(1);
        assertEquals(1L, snapshot.revision());
        assertEquals(List.of("vein", "column", "strip", "square", "tunnel_1_1_-1", "tunnel_3_3_10"), snapshot.allowedPatterns());

        // A range without major 1 is refused, with no snapshot, and ends the session.
        test.send(new ClientHello(2, 3, 0, 31L, "test"));
        final List<ProtocolMessage> refusal = test.replies();
        assertEquals(1, refusal.size());
        assertFalse(((ServerHello) refusal.get(0)).accepted());
        // After a refusal a state gets code 3, the same as a state sent before any hello.
        test.send(new ClientState(true, 1L, "vein"));
        assertEquals(3, test.error().code());

        // A client not yet listening is answered one tick later.
        final Player late = test.server.addPlayer("Late", test.player.getLocation());
        test.send(late, new ClientHello(1, 1, 0, 31L, "test"));
        // The hello arrives before the channel is registered, and registering it afterwards
        // doesn't send the replies at once.
        late.addChannel(TestServer.CHANNEL);
        assertTrue(test.replies(late).isEmpty());
        test.ticks(1);
        // One tick later both the ServerHello and the snapshot arrive.
        assertEquals(2, test.replies(late).size());
    }

    @Test
    void stateErrors() throws Exception {
        final TestServer test = new TestServer(folder);
        // No handshake yet, so code 3.
        test.send(new ClientState(true, 1L, "vein"));
        assertEquals(3, test.error().code());

        // Every mining capability except CONFIG_SYNC; the replies are drained unread, and the
        // first state reports the missing bit as fatal code 4, with relatedType set to
        // CLIENT_STATE's id 4.
        test.send(new ClientHello(1, 1, 0, Capabilities.REQUIRED_FOR_MINING & ~Capabilities.CONFIG_SYNC, "test"));
        test.replies();
        test.send(new ClientState(true, 1L, "vein"));
        final ServerError missing = test.error();
        assertEquals(4, missing.code());
        assertTrue(missing.fatal());
        assertEquals(MessageType.CLIENT_STATE.id(), missing.relatedType());

        test.send(new ClientHello(1, 1, 0, 31L, "test"));
        test.replies();
        // Revision 2 doesn't match the server's 1, so code 5 comes followed by a fresh snapshot of
        // revision 1.
        test.send(new ClientState(true, 2L, "vein"));
        final List<ProtocolMessage> stale = test.replies();
        assertEquals(5, ((ServerError) stale.get(0)).code());
        assertEquals(1L, ((ConfigSnapshot) stale.get(1)).revision());
        // spiral isn't among the allowed patterns, so code 6.
        test.send(new ClientState(true, 1L, "spiral"));
        assertEquals(6, test.error().code());
        // Two states so far in this second; forty are allowed.
        for (int state = 2; state < 40; state++) test.send(new ClientState(false, 1L, ""));
        // States 2 to 39 are 38 more, bringing the count for the second to exactly 40, and none is
        // answered.
        assertTrue(test.replies().isEmpty());
        // The 41st state in the same second is refused with code 7.
        test.send(new ClientState(false, 1L, ""));
        assertEquals(7, test.error().code());
    }

    @Test
    void frameChecks() throws Exception {
        final TestServer test = new TestServer(folder);
        // 32001 bytes is one over the announced 32000-byte frame limit, so code 1.
        test.sendBytes(test.player, new byte[32001]);
        assertEquals(1, test.error().code());
        // Major 1 and minor 42 pass, but type id 0 names no message type, again code 1.
        test.sendBytes(test.player, new byte[] {1, 42, 0});
        assertEquals(1, test.error().code());
        // A ServerHello sent by the client is answered with code 6 and relatedType 2, its own type
        // id.
        test.send(new ServerHello(true, 1, 0, 31L, 32000, "client"));
        final ServerError direction = test.error();
        assertEquals(6, direction.code());
        assertEquals(MessageType.SERVER_HELLO.id(), direction.relatedType());
    }

    @Test
    void veinMining() throws Exception {
        final TestServer test = new TestServer(folder, "durability-multiplier: 1.5");
        // Some ores touch only diagonally: (1,66,0) by an edge to (0,65,0), (-1,63,1) by a corner
        // to the start and (0,66,1) by an edge to (0,65,0).
        test.set(Material.DIAMOND_ORE, 0, 64, 0);
        test.set(Material.DIAMOND_ORE, 0, 65, 0);
        test.set(Material.DIAMOND_ORE, 1, 66, 0);
        test.set(Material.DIAMOND_ORE, -1, 63, 1);
        test.set(Material.DIAMOND_ORE, 0, 66, 1);
        // Stone beside the start is another kind and must stay.
        test.set(Material.STONE, 1, 64, 0);
        // A protection plug-in spares one block.
        test.server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void protect(BlockBreakEvent event) {
                // Cancels only the break at (0,66,1).
                if (event.getBlock().getZ() == 1 && event.getBlock().getY() == 66) event.setCancelled(true);
            }
        }, test.plugin);
        test.activate("vein");
        // The break itself succeeds, and the rest of the vein falls by the next tick.
        test.player.leftClick(test.world.getBlockAt(0, 64, 0), BlockFace.SOUTH);
        assertTrue(test.player.breakBlock(test.world.getBlockAt(0, 64, 0)));
        test.ticks(1);
        assertEquals(Material.AIR, test.world.getType(1, 66, 0));
        assertEquals(Material.AIR, test.world.getType(-1, 63, 1));
        // The cancelled block stays ore while the diagonal ones fall.
        assertEquals(Material.DIAMOND_ORE, test.world.getType(0, 66, 1));
        assertEquals(Material.STONE, test.world.getType(1, 64, 0));
        // Four items reach the inventory: the start, (0,65,0), (1,66,0) and (-1,63,1), and none is
        // left in the world.
        assertEquals(4, test.inInventory(Material.DIAMOND_ORE));
        assertTrue(test.world.getDroppedItems().isEmpty());
        // The start's own 5, then 3 to 7 for each of three candidates.
        assertTrue(test.player.getTotalExperience() >= 14 && test.player.getTotalExperience() <= 26);
        // Under the 1.5 multiplier set above, the tool ends at 6 damage.
        assertEquals(6, test.damage());
    }

    @Test
    void delayedMining() throws Exception {
        // With a break delay, extra blocks fall spaced over ticks instead of all on the next one.
        final TestServer test = new TestServer(folder, "break-delay-ticks: 2");
        for (int y = 64; y <= 68; y++) test.set(Material.DIAMOND_ORE, 0, y, 0);
        test.activate("vein");
        test.player.breakBlock(test.world.getBlockAt(0, 64, 0));
        // By tick 2 y 65 is gone, while y 66 holds through tick 4 and falls on tick 5.
        test.ticks(2);
        assertEquals(Material.AIR, test.world.getType(0, 65, 0));
        assertEquals(Material.DIAMOND_ORE, test.world.getType(0, 66, 0));
        test.ticks(2);
        assertEquals(Material.DIAMOND_ORE, test.world.getType(0, 66, 0));
        test.ticks(1);
        assertEquals(Material.AIR, test.world.getType(0, 66, 0));
        // A new break without a click first finishes the running job, so its drops and damage stay.
        test.set(Material.DIAMOND_ORE, 5, 64, 0);
        test.set(Material.DIAMOND_ORE, 5, 65, 0);
        test.player.breakBlock(test.world.getBlockAt(5, 64, 0));
        test.ticks(1);
        // Four items: y 64 to 66 of the first vein plus the new start at x 5, because (5,65,0)
        // hasn't fallen after one tick.
        assertEquals(4, test.inInventory(Material.DIAMOND_ORE));
        // After the quit, (0,67,0) is still ore twenty ticks on and the count stays 4, so neither
        // job goes on.
        test.player.quit();
        test.ticks(20);
        assertEquals(Material.DIAMOND_ORE, test.world.getType(0, 67, 0));
        assertEquals(4, test.inInventory(Material.DIAMOND_ORE));
        // Four blocks fell, and the tool shows 4 damage.
        assertEquals(4, test.damage());
    }

    @Test
    void startBlockRewards() throws Exception {
        final TestServer test = new TestServer(folder);
        test.set(Material.DIAMOND_ORE, 0, 64, 0);
        test.set(Material.DIAMOND_ORE, 5, 64, 0);
        test.set(Material.DIAMOND_ORE, 10, 64, 0);
        test.activate("vein");
        test.player.breakBlock(test.world.getBlockAt(0, 64, 0));
        assertEquals(1, test.inInventory(Material.DIAMOND_ORE));
        // With mining active, the start block's item and its 5 experience go straight to the
        // player, and no orb spawns.
        assertEquals(5, test.player.getTotalExperience());
        assertEquals(0, test.world.getExperienceOrbs());

        // What does not fit stays in the world.
        test.player.getInventory().addItem(new ItemStack(Material.DIAMOND_ORE, 64 * 35));
        // Thirty-five more stacks of ore are added first, and the next ore item is expected not to
        // fit, so it stays in the world.
        test.player.breakBlock(test.world.getBlockAt(5, 64, 0));
        assertEquals(1, test.world.getDroppedItems().size());
        // The experience still goes to the player: 5 + 5 = 10.
        assertEquals(10, test.player.getTotalExperience());

        // With mining off, the break at x 10 leaves a second item in the world and 5 experience in
        // orbs instead of on the player.
        test.send(new ClientState(false, 1L, ""));
        test.player.breakBlock(test.world.getBlockAt(10, 64, 0));
        assertEquals(2, test.world.getDroppedItems().size());
        assertEquals(5, test.world.getExperienceOrbs());
    }

    @Test
    void planningRules() throws Exception {
        // Only square may be used, require-tool is on, and the hand holds a wooden pickaxe.
        final TestServer test = new TestServer(folder, "require-tool: true", "allowed-patterns: [square]");
        test.player.getInventory().setItemInMainHand(new ItemStack(Material.WOODEN_PICKAXE));
        test.set(Material.COAL_ORE, 1, 64, 0);
        test.set(Material.STONE, 1, 64, 1);
        test.set(Material.DIAMOND_ORE, 0, 64, 0);
        test.set(Material.DEEPSLATE_COAL_ORE, 2, 64, 0);
        test.set(Material.BEDROCK, 0, 64, 1);
        for (int x = 0; x <= 2; x++) test.set(Material.STONE, x, 64, -1);
        // Chunk (0,-1) covers x 0..15 and z -16..-1, so the stone row at z -1 is unloaded and
        // expected to stay.
        test.world.unloadChunk(0, -1);
        test.activate("square");
        test.player.leftClick(test.world.getBlockAt(1, 64, 0), BlockFace.UP);
        test.player.breakBlock(test.world.getBlockAt(1, 64, 0));
        test.ticks(1);
        // Of the blocks around the start, only the stone at (1,64,1) falls; the diamond ore,
        // deepslate coal ore and bedrock stay.
        assertEquals(Material.AIR, test.world.getType(1, 64, 1));
        assertEquals(Material.DIAMOND_ORE, test.world.getType(0, 64, 0));
        assertEquals(Material.DEEPSLATE_COAL_ORE, test.world.getType(2, 64, 0));
        assertEquals(Material.BEDROCK, test.world.getType(0, 64, 1));
        for (int x = 0; x <= 2; x++) assertEquals(Material.STONE, test.world.getType(x, 64, -1));

        // A creative player's square at the top of the world: no drops, experience or wear.
        final int experience = test.player.getTotalExperience();
        // In creative mode the square is expected to give no items, experience or tool wear.
        final int damage = test.damage();
        test.player.setGameMode(GameMode.CREATIVE);
        // A 3 by 3 stone wall in the z 5 plane, x 0..2 and y 318..320; clicking its SOUTH face
        // puts the square in that plane.
        for (int x = 0; x <= 2; x++) for (int y = 318; y <= 320; y++) test.set(Material.STONE, x, y, 5);
        test.player.leftClick(test.world.getBlockAt(1, 319, 5), BlockFace.SOUTH);
        test.player.breakBlock(test.world.getBlockAt(1, 319, 5));
        test.ticks(1);
        assertEquals(Material.AIR, test.world.getType(0, 318, 5));
        assertEquals(Material.AIR, test.world.getType(2, 319, 5));
        // The block at y 320 stays while y 318 and 319 fall.
        assertEquals(Material.STONE, test.world.getType(1, 320, 5));
        // The one stone comes from the survival square above, and the creative square added none.
        assertEquals(1, test.inInventory(Material.STONE));
        assertEquals(experience, test.player.getTotalExperience());
        assertEquals(damage, test.damage());
    }

    @Test
    void settings() throws Exception {
        // Every numeric setting is out of range, and the snapshot shows them clamped to 1, 65535,
        // 1 and 13.
        final TestServer test = new TestServer(folder.resolve("clamped"), "max-blocks-per-operation: 0",
                "max-vein-depth: 999999", "tunnel-length: -5", "square-size: 14", "require-tool: true",
                "respect-harvest-level: true", "allowed-patterns: [strip, spiral, strip, square]");
        test.send(new ClientHello(1, 1, 0, 31L, "test"));
        final ConfigSnapshot snapshot = (ConfigSnapshot) test.replies().get(1);
        // With both tool rules on, the rule flags are exactly the known set.
        assertEquals(ConfigSnapshot.KNOWN_RULE_FLAGS, snapshot.ruleFlags());
        assertEquals(List.of(1, 65535, 1, 13), List.of(snapshot.maximumBlocks(), snapshot.maximumVeinDepth(),
                snapshot.tunnelLength(), snapshot.squareSize()));
        // spiral is dropped and the second strip removed, in first-seen order.
        assertEquals(List.of("strip", "square"), snapshot.allowedPatterns());

        // A second server in its own subfolder, with the plug-in turned off in config.
        final TestServer disabled = new TestServer(folder.resolve("disabled"), "enabled: false", "allowed-patterns: [spiral]");
        disabled.send(new ClientHello(1, 1, 0, 31L, "test"));
        final ConfigSnapshot off = (ConfigSnapshot) disabled.replies().get(1);
        // Off gives no rule flags and a pattern list holding only vein, yet a vein state is still
        // refused with code 6.
        assertEquals(0L, off.ruleFlags());
        assertEquals(List.of("vein"), off.allowedPatterns());
        disabled.send(new ClientState(true, 1L, "vein"));
        assertEquals(6, disabled.error().code());
    }

    @Test
    void quitAndWorldChange() throws Exception {
        final TestServer test = new TestServer(folder);
        // A second world, which the player enters with vein mining on.
        final World nether = test.server.createWorld();
        for (int y = 64; y <= 66; y++) nether.setType(0, y, 0, Material.DIAMOND_ORE);
        test.activate("vein");
        // After the teleport, a break there mines only its own block, so the world change turned
        // mining off.
        test.player.teleport(new Location(nether, 0.5D, 64D, 6.5D));
        test.player.breakBlock(nether.getBlockAt(0, 64, 0));
        test.ticks(1);
        assertEquals(Material.DIAMOND_ORE, nether.getType(0, 65, 0));
        // The session stays: turning mining on again needs no new handshake.
        test.send(new ClientState(true, 1L, "vein"));
        // With the same revision there is no reply, and the next break mines the rest of the
        // column.
        assertTrue(test.replies().isEmpty());
        test.player.breakBlock(nether.getBlockAt(0, 65, 0));
        test.ticks(1);
        assertEquals(Material.AIR, nether.getType(0, 66, 0));

        // Quitting and rejoining end the session, so a state now gets code 3.
        test.player.quit();
        test.player.join();
        test.send(new ClientState(true, 1L, "vein"));
        assertEquals(3, test.error().code());
    }

    @Test
    void protocolTrace() throws Exception {
        // Set before the server is built and cleared in finally, so no other test runs with
        // tracing on.
        System.setProperty("mibedex.protocol.trace", "true");
        try {
            final TestServer test = new TestServer(folder);
            // Cleared after startup, so only lines caused by this hello are searched.
            LOG.clear();
            test.send(new ClientHello(1, 1, 0, 31L, "test"));
            assertTrue(LOG.stream().anyMatch(line -> line.startsWith("[protocol-trace] received channel=mibedex:protocol")));
            assertTrue(LOG.stream().anyMatch(line -> line.startsWith("[protocol-trace] decoded type=CLIENT_HELLO")));
            assertTrue(LOG.stream().anyMatch(line -> line.startsWith("[protocol-trace] sent type=CONFIG_SNAPSHOT")));
        } finally {
            System.clearProperty("mibedex.protocol.trace");
        }
    }

    @Test
    void toolDamage() throws Exception {
        final TestServer test = new TestServer(folder);
        // Holds the item reported by each PlayerItemBreakEvent.
        final List<ItemStack> broken = new ArrayList<>();
        test.server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onBreak(PlayerItemBreakEvent event) { broken.add(event.getBrokenItem()); }
        }, test.plugin);

        // Unbreaking lets each point through one time in level + 1.
        final ItemStack unbreaking = worn(0, 1);
        // At level 1,000,000 a point gets through with chance 1 in 1,000,001, so three points
        // leave the tool at 0.
        unbreaking.addUnsafeEnchantment(Enchantment.DURABILITY, 1_000_000);
        test.player.getInventory().setItemInMainHand(unbreaking);
        test.plugin.damageTool(test.player, unbreaking, 3);
        assertEquals(0, test.damage());

        // Another tool in hand takes nothing.
        test.player.getInventory().setItemInMainHand(worn(248, 1));
        // The call names a diamond pickaxe while an iron one is held, so the held tool keeps its
        // 248.
        test.plugin.damageTool(test.player, new ItemStack(Material.DIAMOND_PICKAXE), 5);
        assertEquals(248, test.damage());

        // Of a stack, one breaks at the maximum and the rest stay with their damage.
        test.player.getInventory().setItemInMainHand(worn(248, 2));
        test.plugin.damageTool(test.player, worn(0, 1), 2);
        // One tool is left, still at 248.
        assertEquals(1, test.player.getInventory().getItemInMainHand().getAmount());
        assertEquals(248, test.damage());
        // Another 2 breaks the last one, which empties the hand and makes two break events.
        test.plugin.damageTool(test.player, worn(0, 1), 2);
        assertEquals(Material.AIR, test.player.getInventory().getItemInMainHand().getType());
        assertEquals(2, broken.size());
    }

    /**
     * Damage is set through Damageable meta; getItemMeta returns a copy, so setItemMeta is needed
     * for the change to stick.
     */
    private static ItemStack worn(int damage, int amount) {
        final ItemStack tool = new ItemStack(Material.IRON_PICKAXE, amount);
        final Damageable meta = (Damageable) tool.getItemMeta();
        meta.setDamage(damage);
        tool.setItemMeta(meta);
        return tool;
    }
}
