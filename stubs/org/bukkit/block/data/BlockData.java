/*
 * Stand-in for Paper's API, written for this project: a block's state, which here is its material
 * alone, so equal states are equal.
 */
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class BlockData {
    private final Material material;

    public BlockData(Material material) { this.material = material; }

    public boolean requiresCorrectToolForDrops() { return material.getPickaxeTier() > 0; }

    /** A pickaxe of at least the block's tier. */
    public boolean isPreferredTool(ItemStack tool) {
        return tool != null && tool.getType().isPickaxe() && tool.getType().getPickaxeTier() >= material.getPickaxeTier();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockData && ((BlockData) other).material == material;
    }

    @Override
    public int hashCode() { return material.hashCode(); }
}
