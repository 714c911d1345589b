// Stand-in for a Paper inventory: slots of live stacks. A stack whose amount drops to zero
// leaves its slot empty.
package standin;

import java.util.HashMap;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps live stacks in a fixed array: getItem clears a slot whose stack has dropped to zero, and
 * addItem tops up similar stacks before filling empty slots below storageSize.
 */
public class Slots implements Inventory {
    private final InventoryHolder holder;
    private final String title;
    protected final ItemStack[] slots;

    public Slots(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    public String getTitle() { return title; }

    /** How many slots, from 0, addItem and firstEmpty use. */
    protected int storageSize() { return slots.length; }

    @Override
    public int getSize() { return slots.length; }

    @Override
    public ItemStack getItem(int slot) {
        if (slots[slot] != null && slots[slot].isEmpty()) slots[slot] = null;
        return slots[slot];
    }

    @Override
    public void setItem(int slot, ItemStack item) { slots[slot] = item; }

    @Override
    public InventoryHolder getHolder() { return holder; }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[slots.length];
        for (int i = 0; i < out.length; i++) out[i] = getItem(i);
        return out;
    }

    @Override
    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) if (getItem(i) == null) return i;
        return -1;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            ItemStack item = items[n];
            // A null element fails here with a NullPointerException, while Bukkit documents an
            // IllegalArgumentException for a null item.
            int amount = item.getAmount(), max = item.getMaxStackSize();
            for (int i = 0; i < storageSize() && amount > 0; i++) {
                ItemStack here = getItem(i);
                if (here == null || !here.isSimilar(item) || here.getAmount() >= max) continue;
                int move = Math.min(amount, max - here.getAmount());
                here.setAmount(here.getAmount() + move);
                amount -= move;
            }
            for (int i = firstEmpty(); i >= 0 && amount > 0; i = firstEmpty()) {
                ItemStack put = item.clone();
                put.setAmount(Math.min(amount, max));
                slots[i] = put;
                amount -= put.getAmount();
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                left.put(n, rest);
            }
        }
        return left;
    }
}
