/* Stand-in for Paper's API, written for this project. */
package org.bukkit.event.block;

public enum Action {
    LEFT_CLICK_BLOCK
}
