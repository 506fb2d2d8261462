/* Stand-in for Paper's API, written for this project. DURABILITY is Unbreaking. */
package org.bukkit.enchantments;

public enum Enchantment {
    SILK_TOUCH,
    DURABILITY
}
