// Stand-in for Paper's org.bukkit.event.inventory.InventoryDragEvent.
package org.bukkit.event.inventory;

import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends CancellableEvent {
    private final InventoryView view;

    /**
     * Only the view, unlike Paper's event.
     */
    public InventoryDragEvent(InventoryView view) { this.view = view; }

    public InventoryView getView() { return view; }
}
