// Stand-in for Paper's org.bukkit.inventory.InventoryView: an open inventory over the player's own.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public record InventoryView(Inventory top, Player player) {
    public Inventory getTopInventory() { return top; }

    public Inventory getBottomInventory() { return player.getInventory(); }

    public Player getPlayer() { return player; }
}
