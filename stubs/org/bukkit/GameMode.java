/* Stand-in for Paper's API, written for this project. */
package org.bukkit;

public enum GameMode {
    SURVIVAL,
    CREATIVE
}
