// Stand-in for Paper's org.bukkit.inventory.PlayerInventory.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    /** The live stack in the selected hotbar slot, or a new AIR stack when it is empty. */
    ItemStack getItemInMainHand();

    ItemStack getItemInOffHand();

    ItemStack getHelmet();

    ItemStack getChestplate();

    ItemStack getLeggings();

    ItemStack getBoots();

    /** Boots, leggings, chestplate, helmet; null where empty. */
    ItemStack[] getArmorContents();

    /** The 36 storage slots (0-8 the hotbar); null where empty. */
    ItemStack[] getStorageContents();

    void setStorageContents(ItemStack[] items);

    int getHeldItemSlot();
}
