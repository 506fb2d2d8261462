/*
 * Stand-in for Paper's API, written for this project, with plain rules per material: hardness
 * (negative for unbreakable), maximum durability (0 for what can't wear out), the pickaxe tier a
 * block needs for drops (0 for none) or that a pickaxe has, and the experience a player's break of
 * the block leaves.
 */
package org.bukkit;

import org.bukkit.block.data.BlockData;

public enum Material {
    AIR(0F, 0, 0, 0),
    STONE(1.5F, 0, 1, 0),
    BEDROCK(-1F, 0, 0, 0),
    COAL_ORE(3F, 0, 1, 1),
    DEEPSLATE_COAL_ORE(4.5F, 0, 1, 1),
    DIAMOND_ORE(3F, 0, 3, 5),
    DEEPSLATE_DIAMOND_ORE(4.5F, 0, 3, 5),
    EMERALD_ORE(3F, 0, 3, 5),
    DEEPSLATE_EMERALD_ORE(4.5F, 0, 3, 5),
    LAPIS_ORE(3F, 0, 2, 3),
    DEEPSLATE_LAPIS_ORE(4.5F, 0, 2, 3),
    NETHER_QUARTZ_ORE(3F, 0, 1, 3),
    REDSTONE_ORE(3F, 0, 3, 3),
    DEEPSLATE_REDSTONE_ORE(4.5F, 0, 3, 3),
    NETHER_GOLD_ORE(3F, 0, 1, 1),
    SCULK(0.2F, 0, 0, 1),
    SCULK_CATALYST(3F, 0, 0, 5),
    SCULK_SENSOR(1.5F, 0, 0, 5),
    SCULK_SHRIEKER(3F, 0, 0, 5),
    SPAWNER(5F, 0, 1, 29),
    WOODEN_PICKAXE(0F, 59, 1, 0),
    IRON_PICKAXE(0F, 250, 3, 0),
    DIAMOND_PICKAXE(0F, 1561, 4, 0);

    private final float hardness;
    private final int maxDurability;
    private final int pickaxeTier;
    private final int experience;

    Material(float hardness, int maxDurability, int pickaxeTier, int experience) {
        this.hardness = hardness;
        this.maxDurability = maxDurability;
        this.pickaxeTier = pickaxeTier;
        this.experience = experience;
    }

    public boolean isAir() { return this == AIR; }

    public float getHardness() { return hardness; }

    public int getMaxDurability() { return maxDurability; }

    public int getPickaxeTier() { return pickaxeTier; }

    public boolean isPickaxe() { return name().endsWith("_PICKAXE"); }

    public int getExperience() { return experience; }

    public BlockData createBlockData() { return new BlockData(this); }
}
