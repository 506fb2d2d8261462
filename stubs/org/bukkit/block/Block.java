/* Stand-in for Paper's API, written for this project: one position of a world. */
package org.bukkit.block;

import java.util.Collection;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getZ() { return z; }

    public Material getType() { return world.getType(x, y, z); }

    public void setType(Material type, boolean applyPhysics) { world.setType(x, y, z, type); }

    public BlockData getBlockData() { return getType().createBlockData(); }

    public Location getLocation() { return new Location(world, x, y, z); }

    /** One item of the block's own type, or nothing for air or a block that the tool can't harvest. */
    public Collection<ItemStack> getDrops(ItemStack tool, Entity entity) {
        final BlockData data = getBlockData();
        if (getType().isAir() || data.requiresCorrectToolForDrops() && !data.isPreferredTool(tool)) return List.of();
        return List.of(new ItemStack(getType()));
    }
}
