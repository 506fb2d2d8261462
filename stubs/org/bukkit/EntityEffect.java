/* Stand-in for Paper's API, written for this project. */
package org.bukkit;

public enum EntityEffect {
    BREAK_EQUIPMENT_MAIN_HAND
}
