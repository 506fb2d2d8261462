/*
 * Stand-in for Paper's API, written for this project: 36 slots, the first of them held in the main
 * hand. Stacks are handed out and taken in as copies.
 */
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public class PlayerInventory {
    private final ItemStack[] slots = new ItemStack[36];

    public ItemStack getItemInMainHand() { return slots[0] == null ? new ItemStack(Material.AIR) : slots[0].clone(); }

    public void setItemInMainHand(ItemStack item) {
        slots[0] = item == null || item.getType().isAir() ? null : item.clone();
    }

    /**
     * Tops up similar stacks to their maximum, then fills empty slots; returns what did not fit,
     * keyed by the argument's index.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        final HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            final ItemStack rest = items[index].clone();
            for (int pass = 0; pass < 2; pass++) {
                for (int slot = 0; slot < slots.length && rest.getAmount() > 0; slot++) {
                    if (pass == 0 ? slots[slot] == null || !slots[slot].isSimilar(rest) : slots[slot] != null) continue;
                    if (slots[slot] == null) {
                        slots[slot] = rest.clone();
                        slots[slot].setAmount(0);
                    }
                    final int moved = Math.min(rest.getAmount(), slots[slot].getMaxStackSize() - slots[slot].getAmount());
                    if (moved <= 0) continue;
                    slots[slot].setAmount(slots[slot].getAmount() + moved);
                    rest.setAmount(rest.getAmount() - moved);
                }
            }
            if (rest.getAmount() > 0) leftovers.put(index, rest);
        }
        return leftovers;
    }

    /** Copies of the slots, null where empty. */
    public ItemStack[] getContents() {
        final ItemStack[] contents = new ItemStack[slots.length];
        for (int slot = 0; slot < slots.length; slot++) contents[slot] = slots[slot] == null ? null : slots[slot].clone();
        return contents;
    }
}
