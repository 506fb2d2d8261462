/* Stand-in for Paper's API, written for this project: no experience and drops on unless set. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class BlockBreakEvent extends Event {
    private final Block block;
    private final Player player;
    private int expToDrop;
    private boolean dropItems = true;

    public BlockBreakEvent(Block block, Player player) {
        this.block = block;
        this.player = player;
    }

    public Block getBlock() { return block; }

    public Player getPlayer() { return player; }

    public int getExpToDrop() { return expToDrop; }

    public void setExpToDrop(int exp) { expToDrop = exp; }

    public boolean isDropItems() { return dropItems; }

    public void setDropItems(boolean drop) { dropItems = drop; }
}
