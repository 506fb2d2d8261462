/* Stand-in for Paper's API, written for this project. */
package org.bukkit.entity;

import org.bukkit.Location;

public interface Entity {
    Location getLocation();
}
