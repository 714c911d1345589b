// Stand-in for Paper's org.bukkit.event.block.BlockBreakEvent.
package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

public class BlockBreakEvent extends CancellableEvent {
    private final Player player;

    /**
     * Holds no block, unlike Bukkit's event, which carries the broken block.
     */
    public BlockBreakEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() { return player; }
}
