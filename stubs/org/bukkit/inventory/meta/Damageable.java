/* Stand-in for Paper's API, written for this project: the meta of every stack carries a damage. */
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
    int getDamage();

    void setDamage(int damage);
}
