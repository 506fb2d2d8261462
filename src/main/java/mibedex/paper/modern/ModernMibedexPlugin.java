/*
 * Supplies the Paper-specific hooks that the shared AbstractMibedexPlugin base calls for planning,
 * experience, fast breaking and tool wear, using the modern BlockData and Damageable APIs.
 * canPlanBlock filters candidate blocks by hardness and tool rules, and breakFast removes a block
 * and hands its precomputed drops to the base's captureFastDrop. damageTool checks the main-hand
 * tool twice, before and after firing PlayerItemDamageEvent, because listeners run in between.
 * Separately, a block-drop listener moves drops straight into the inventory of players for whom
 * the base's shouldVacuumRewards says yes.
 */
package mibedex.paper.modern;

import mibedex.paper.common.AbstractMibedexPlugin;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerItemBreakEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class ModernMibedexPlugin extends AbstractMibedexPlugin {
    @Override protected String channelName() { return "mibedex:protocol"; }
    @Override protected String endpointBuild() { return "mibedex-bukkit-modern"; }
    /**
     * Always true, so no runtime check rejects this build.
     */
    @Override protected boolean validateRuntime() { return true; }
    /**
     * The world supplies its own minimum height, which can be below zero, rather than a fixed
     * floor.
     */
    @Override protected int minimumWorldHeight(World world) { return world.getMinHeight(); }
    @Override protected boolean isAir(Block block) { return block.getType().isAir(); }
    /**
     * The block's whole BlockData, meaning material plus state properties, serves as the
     * fingerprint.
     */
    @Override protected Object stateFingerprint(Block block) { return block.getBlockData(); }

    /**
     * Negative hardness marks an unbreakable block, so either side being negative rejects the
     * candidate. A candidate may be at most 0.1 harder than the start block: with a start of 3.0,
     * a candidate of 3.05 passes and 3.2 fails.
     */
    @Override protected boolean canPlanBlock(Player player, Block candidate, Block start, EndpointSettingsView settings) {
        float hardness = candidate.getType().getHardness();
        float originHardness = start.getType().getHardness();
        if (hardness < 0.0F || originHardness < 0.0F || hardness > originHardness + 0.1F) return false;
        // The tool check runs when either setting is on and only rejects blocks that need a
        // correct tool the held item isn't.
        if (settings.requireTool() || settings.respectHarvestLevel()) {
            ItemStack tool = player.getInventory().getItemInMainHand();
            org.bukkit.block.data.BlockData data = candidate.getBlockData();
            if (data.requiresCorrectToolForDrops() && !data.isPreferredTool(tool)) return false;
        }
        return true;
    }

    /**
     * Blocks that need a correct tool give no experience unless the tool is preferred. Otherwise
     * listed ores and sculk blocks yield fixed or random amounts, and anything else yields 0.
     */
    @Override protected int defaultExperience(Player player, Block block, ItemStack tool) {
        org.bukkit.block.data.BlockData data = block.getBlockData();
        if (data.requiresCorrectToolForDrops() && !data.isPreferredTool(tool)) return 0;
        Material material = block.getType();
        // The spawner is tested before silk touch, so it still yields 15 to 43 with a silk-touch
        // tool.
        if (material == Material.SPAWNER) return randomInclusive(15, 43);
        if (tool != null && tool.getEnchantmentLevel(Enchantment.SILK_TOUCH) > 0) return 0;
        return switch (material) {
            case COAL_ORE, DEEPSLATE_COAL_ORE -> randomInclusive(0, 2);
            case DIAMOND_ORE, DEEPSLATE_DIAMOND_ORE, EMERALD_ORE, DEEPSLATE_EMERALD_ORE -> randomInclusive(3, 7);
            case LAPIS_ORE, DEEPSLATE_LAPIS_ORE, NETHER_QUARTZ_ORE -> randomInclusive(2, 5);
            case REDSTONE_ORE, DEEPSLATE_REDSTONE_ORE -> randomInclusive(1, 5);
            case NETHER_GOLD_ORE -> randomInclusive(0, 1);
            case SCULK -> 1;
            case SCULK_CATALYST, SCULK_SENSOR, SCULK_SHRIEKER -> 5;
            default -> 0;
        };
    }

    @Override protected boolean breakFast(Player player, Block block, ItemStack tool, boolean dropItems) {
        // Drops are computed before the block becomes air, since afterwards getDrops would see
        // air.
        Collection<ItemStack> drops = dropItems ? block.getDrops(tool, player) : Collections.emptyList();
        Location dropLocation = block.getLocation().add(0.5D, 0.5D, 0.5D);
        block.setType(Material.AIR, true);
        // If the block is still not air after setType, the method returns false and no drops are
        // captured.
        if (!block.getType().isAir()) return false;
        for (ItemStack drop : drops) captureFastDrop(drop, dropLocation);
        return true;
    }

    /**
     * Unbreaking may reduce the raw damage, and PlayerItemDamageEvent listeners may cancel or
     * change it. Then the main hand is read again, because listeners may have swapped or changed
     * it.
     */
    @Override protected void damageTool(Player player, ItemStack expectedTool, int rawDamage) {
        if (rawDamage <= 0 || expectedTool == null || expectedTool.getType() == Material.AIR) return;
        ItemStack tool = player.getInventory().getItemInMainHand();
        if (!sameToolIgnoringDamage(tool, expectedTool)) return;
        ItemMeta meta = tool.getItemMeta();
        if (!(meta instanceof org.bukkit.inventory.meta.Damageable damageable) || meta.isUnbreakable()) return;

        int appliedDamage = rollUnbreakingDamage(tool, rawDamage);
        if (appliedDamage <= 0) return;
        PlayerItemDamageEvent event = new PlayerItemDamageEvent(player, tool, appliedDamage);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getDamage() <= 0) return;

        tool = player.getInventory().getItemInMainHand();
        if (!sameToolIgnoringDamage(tool, expectedTool)) return;
        meta = tool.getItemMeta();
        if (!(meta instanceof org.bukkit.inventory.meta.Damageable latestDamageable) || meta.isUnbreakable()) return;
        // Example: stored damage 10 plus event damage 3 gives 13; with a maximum of 250 it is
        // stored, but at 250 or more the item breaks.
        int nextDamage = latestDamageable.getDamage() + event.getDamage();
        int maximumDamage = tool.getType().getMaxDurability();
        if (maximumDamage > 0 && nextDamage >= maximumDamage) {
            ItemStack broken = tool.clone();
            broken.setAmount(1);
            int remaining = tool.getAmount() - 1;
            // A stack of more than one loses a single item, and the rest keep the current damage.
            // A single item is replaced by air.
            player.getInventory().setItemInMainHand(remaining > 0 ? withAmount(tool, remaining) : new ItemStack(Material.AIR));
            Bukkit.getPluginManager().callEvent(new PlayerItemBreakEvent(player, broken));
            player.playEffect(org.bukkit.EntityEffect.BREAK_EQUIPMENT_MAIN_HAND);
        } else {
            latestDamageable.setDamage(Math.max(0, nextDamage));
            tool.setItemMeta(latestDamageable);
            player.getInventory().setItemInMainHand(tool);
        }
    }

    private static int randomInclusive(int minimum, int maximum) {
        // nextInt excludes its upper bound, so adding 1 makes maximum reachable: (3, 7) yields 3
        // to 7.
        return ThreadLocalRandom.current().nextInt(minimum, maximum + 1);
    }

    /**
     * Each raw damage point applies with chance 1/(level+1). At level 3 with raw damage 4, one
     * point is applied on average.
     */
    private static int rollUnbreakingDamage(ItemStack tool, int rawDamage) {
        int level = tool.getEnchantmentLevel(Enchantment.DURABILITY);
        if (level <= 0) return rawDamage;
        int applied = 0;
        for (int index = 0; index < rawDamage; index++) if (ThreadLocalRandom.current().nextInt(level + 1) == 0) applied++;
        return applied;
    }

    /**
     * Compares clones with damage cleared and amount set to 1, so a tool that lost durability or
     * changed stack size still matches. A null input or a different type never matches.
     */
    private static boolean sameToolIgnoringDamage(ItemStack first, ItemStack second) {
        if (first == null || second == null || first.getType() != second.getType()) return false;
        ItemStack normalizedFirst = first.clone();
        ItemStack normalizedSecond = second.clone();
        clearDamage(normalizedFirst);
        clearDamage(normalizedSecond);
        normalizedFirst.setAmount(1);
        normalizedSecond.setAmount(1);
        return normalizedFirst.isSimilar(normalizedSecond);
    }

    private static void clearDamage(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta instanceof org.bukkit.inventory.meta.Damageable damageable) {
            damageable.setDamage(0);
            // getItemMeta hands back a copy, so the cleared meta must be written back to take
            // effect.
            item.setItemMeta(meta);
        }
    }

    private static ItemStack withAmount(ItemStack item, int amount) {
        ItemStack copy = item.clone();
        copy.setAmount(amount);
        return copy;
    }

    /**
     * For players the base approves, each dropped item goes into the inventory. Items fully
     * absorbed are removed from the event so they don't spawn, and partly absorbed ones keep only
     * the leftover.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAuthorizedBlockDrops(org.bukkit.event.block.BlockDropItemEvent event) {
        Player player = event.getPlayer();
        if (!shouldVacuumRewards(player)) return;
        Iterator<org.bukkit.entity.Item> iterator = event.getItems().iterator();
        while (iterator.hasNext()) {
            org.bukkit.entity.Item droppedItem = iterator.next();
            // The clone keeps addItem from altering the dropped entity's own stack.
            ItemStack offered = droppedItem.getItemStack().clone();
            java.util.Map<Integer, ItemStack> leftovers = player.getInventory().addItem(offered);
            // addItem keys leftovers by argument index, and only one item is passed, so index 0 is
            // the only key.
            ItemStack leftover = leftovers.get(0);
            if (leftover == null || leftover.getAmount() <= 0) {
                iterator.remove();
            } else {
                droppedItem.setItemStack(leftover);
            }
        }
    }

}
