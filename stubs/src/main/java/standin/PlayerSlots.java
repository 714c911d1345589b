// Stand-in for a Paper player inventory: 0-35 storage (0-8 the hotbar), 36-39 boots, leggings,
// chestplate and helmet, 40 the off hand.
package standin;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class PlayerSlots extends Slots implements PlayerInventory {
    public static final int BOOTS = 36, LEGGINGS = 37, CHESTPLATE = 38, HELMET = 39, OFF_HAND = 40;
    private int held;

    PlayerSlots(StandInPlayer owner) {
        super(null, 41, owner.getName());
    }

    @Override
    protected int storageSize() { return 36; }

    /**
     * Accepts any number, where Paper throws IllegalArgumentException for a slot outside 0 to 8;
     * the main hand then reads whatever slot is held.
     */
    public void setHeldItemSlot(int slot) { held = slot; }

    @Override
    public int getHeldItemSlot() { return held; }

    private ItemStack orAir(ItemStack item) { return item == null ? new ItemStack(Material.AIR) : item; }

    @Override
    public ItemStack getItemInMainHand() { return orAir(getItem(held)); }

    @Override
    public ItemStack getItemInOffHand() { return orAir(getItem(OFF_HAND)); }

    @Override
    public ItemStack getHelmet() { return getItem(HELMET); }

    @Override
    public ItemStack getChestplate() { return getItem(CHESTPLATE); }

    @Override
    public ItemStack getLeggings() { return getItem(LEGGINGS); }

    @Override
    public ItemStack getBoots() { return getItem(BOOTS); }

    @Override
    public ItemStack[] getArmorContents() {
        return new ItemStack[]{getBoots(), getLeggings(), getChestplate(), getHelmet()};
    }

    @Override
    public ItemStack[] getStorageContents() {
        ItemStack[] out = new ItemStack[36];
        for (int i = 0; i < 36; i++) out[i] = getItem(i);
        return out;
    }

    @Override
    public void setStorageContents(ItemStack[] items) {
        for (int i = 0; i < 36; i++) slots[i] = i < items.length ? items[i] : null;
    }
}
