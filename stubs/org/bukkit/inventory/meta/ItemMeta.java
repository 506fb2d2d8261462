/* Stand-in for Paper's API, written for this project. */
package org.bukkit.inventory.meta;

public interface ItemMeta {
    boolean isUnbreakable();

    void setUnbreakable(boolean unbreakable);
}
