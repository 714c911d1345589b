package com.ixvenix.botcheddurability.matching;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class ItemMatcher {

    private final JavaPlugin plugin;

    public ItemMatcher(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Find which configured custom item this ItemStack matches.
     *
     * @param item The ItemStack to check
     * @return The custom item ID, or null if no match
     */
    public String findCustomItemId(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return null;
        }

        ConfigurationSection customItemsSection = plugin.getConfig().getConfigurationSection("custom-items");
        if (customItemsSection == null) {
            return null;
        }

        // The first matching id in config order wins, so when definitions overlap, the earlier one
        // takes the item.
        for (String id : customItemsSection.getKeys(false)) {
            if (matchesCustomItem(item, id)) {
                return id;
            }
        }

        return null;
    }

    /**
     * Check if an ItemStack matches a specific custom item definition
     */
    public boolean matchesCustomItem(ItemStack item, String id) {
        String path = "custom-items." + id;

        // Check material
        String material = plugin.getConfig().getString(path + ".material");
        // Compared case-insensitively to the material's enum name. A definition without material
        // never matches.
        if (material == null || !item.getType().name().equalsIgnoreCase(material)) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();

        // Check custom model data if specified
        if (plugin.getConfig().contains(path + ".custom-model-data")) {
            int cmd = plugin.getConfig().getInt(path + ".custom-model-data");
            if (meta == null || !meta.hasCustomModelData()) {
                return false;
            }
            if (meta.getCustomModelData() != cmd) {
                return false;
            }
        }

        return true;
    }

    /**
     * Get the durability value for a custom item
     */
    public int getCustomItemDurability(String id) {
        // 0 when the item sets no max-durability.
        return plugin.getConfig().getInt("custom-items." + id + ".max-durability", 0);
    }

    /**
     * Get the damage amount for a custom item and event type
     */
    public int getCustomItemDamage(String id, String damageType) {
        // Check custom item specific damage first
        return plugin.getConfig().getInt("custom-items." + id + ".damage." + damageType,
                // Fall back to global damage settings
                plugin.getConfig().getInt("damage." + damageType, 1));
    }

    /**
     * Get the repair cost for a custom item
     */
    public int getCustomItemRepairCost(String id) {
        // Per-item cost, then repair.money.cost, then 0. Not clamped here; the price checks in
        // RepairManager treat non-positive prices as free.
        return plugin.getConfig().getInt("custom-items." + id + ".repair.cost",
                plugin.getConfig().getInt("repair.money.cost", 0));
    }
}
