// Stand-in for Paper's org.bukkit.inventory.ItemStack: a material, an amount and a meta.
// getItemMeta hands out a copy and setItemMeta stores one; serialize/deserialize let a config
// save and load it.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import standin.Meta;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private Meta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public int getMaxStackSize() { return type.getMaxStackSize(); }

    /** True for AIR or an amount of zero or less. */
    public boolean isEmpty() { return type.isAir() || amount <= 0; }

    public boolean hasItemMeta() { return meta != null && !meta.isBlank(); }

    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? new Meta(type) : meta.copy();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : ((Meta) itemMeta).copy();
        return true;
    }

    /** Same material and meta, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type
                && Objects.equals(hasItemMeta() ? meta.serialize() : null,
                other.hasItemMeta() ? other.meta.serialize() : null);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && amount == other.amount && isSimilar(other);
    }

    /**
     * Leaves out the meta, which Bukkit's hash takes in; stacks that are equal here still hash
     * alike.
     */
    @Override
    public int hashCode() { return Objects.hash(type, amount); }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.copy();
        return copy;
    }

    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        // The "==" tag is put in by the stack itself here; in Bukkit, ConfigurationSerialization
        // adds it around the map that serialize returns.
        out.put("==", "org.bukkit.inventory.ItemStack");
        out.put("type", type.name());
        if (amount != 1) out.put("amount", amount);
        if (hasItemMeta()) out.put("meta", meta.serialize());
        return out;
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> map) {
        ItemStack item = new ItemStack(Material.valueOf(String.valueOf(map.get("type"))),
                map.get("amount") instanceof Number n ? n.intValue() : 1);
        if (map.get("meta") instanceof Map<?, ?> m) item.meta = Meta.deserialize(item.type, (Map<String, Object>) m);
        return item;
    }

    @Override
    public String toString() {
        return type + " x" + amount + (hasItemMeta() ? " " + meta.serialize() : "");
    }
}
