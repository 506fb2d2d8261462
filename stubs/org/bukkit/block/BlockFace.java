/* Stand-in for Paper's API, written for this project. */
package org.bukkit.block;

public enum BlockFace {
    UP,
    DOWN,
    NORTH,
    SOUTH,
    EAST,
    WEST,
    SELF
}
