// Stand-in for Paper's org.bukkit.inventory.Inventory: slots of live stacks.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();

    /** The live stack in the slot, or null when it is empty. */
    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack item);

    InventoryHolder getHolder();

    ItemStack[] getContents();

    int firstEmpty();

    /** Adds to matching stacks, then to empty slots; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
