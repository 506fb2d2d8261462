/* Stand-in for Paper's API, written for this project: an item stack lying in a world. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Item implements Entity {
    private ItemStack itemStack;
    private final Location location;

    public Item(ItemStack itemStack, Location location) {
        this.itemStack = itemStack.clone();
        this.location = location.clone();
    }

    public ItemStack getItemStack() { return itemStack.clone(); }

    public void setItemStack(ItemStack stack) { itemStack = stack.clone(); }

    @Override
    public Location getLocation() { return location.clone(); }
}
