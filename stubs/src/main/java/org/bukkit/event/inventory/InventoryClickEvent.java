// Stand-in for Paper's org.bukkit.event.inventory.InventoryClickEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends CancellableEvent {
    private final InventoryView view;
    private final int rawSlot;
    private final ClickType click;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        this.view = view;
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public InventoryView getView() { return view; }

    public Player getWhoClicked() { return view.getPlayer(); }

    /** The top inventory for a slot below its size, else the player's own. */
    public Inventory getClickedInventory() {
        // A negative raw slot counts as the top inventory here; Bukkit gives null for a click
        // outside the window.
        return rawSlot < view.getTopInventory().getSize() ? view.getTopInventory() : view.getBottomInventory();
    }

    public int getRawSlot() { return rawSlot; }

    public ClickType getClick() { return click; }
}
