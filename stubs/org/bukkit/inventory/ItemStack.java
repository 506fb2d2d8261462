/*
 * Stand-in for Paper's API, written for this project: a stack of one material with an amount and
 * a meta that holds the damage, the unbreakable flag and the enchantments. A tool stacks to 1,
 * anything else to 64.
 */
package org.bukkit.inventory;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private Meta meta = new Meta();

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    /**
     * Tools give 1 and all else 64; Paper uses each material's own maximum, such as 16 for ender
     * pearls.
     */
    public int getMaxStackSize() { return type.getMaxDurability() > 0 ? 1 : 64; }

    /** A copy; setItemMeta writes it back. */
    public ItemMeta getItemMeta() { return meta.copy(); }

    public boolean setItemMeta(ItemMeta itemMeta) {
        // Null throws here; Paper accepts null to clear the meta.
        meta = ((Meta) itemMeta).copy();
        return true;
    }

    public int getEnchantmentLevel(Enchantment enchantment) { return meta.enchantments.getOrDefault(enchantment, 0); }

    public void addUnsafeEnchantment(Enchantment enchantment, int level) { meta.enchantments.put(enchantment, level); }

    /** Equal in all but the amount. */
    public boolean isSimilar(ItemStack other) {
        // Only these three meta fields count here; Paper compares the whole meta, names and lore
        // included.
        return other != null && type == other.type && meta.damage == other.meta.damage
                && meta.unbreakable == other.meta.unbreakable && meta.enchantments.equals(other.meta.enchantments);
    }

    @Override
    public ItemStack clone() {
        final ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta.copy();
        return copy;
    }

    @Override
    public String toString() {
        return amount + " x " + type + (meta.damage > 0 ? " (damage " + meta.damage + ")" : "");
    }

    private static final class Meta implements Damageable {
        private int damage;
        private boolean unbreakable;
        private final Map<Enchantment, Integer> enchantments = new EnumMap<>(Enchantment.class);

        @Override public int getDamage() { return damage; }
        @Override public void setDamage(int value) { damage = value; }
        @Override public boolean isUnbreakable() { return unbreakable; }
        @Override public void setUnbreakable(boolean value) { unbreakable = value; }

        private Meta copy() {
            final Meta copy = new Meta();
            copy.damage = damage;
            copy.unbreakable = unbreakable;
            copy.enchantments.putAll(enchantments);
            return copy;
        }
    }
}
