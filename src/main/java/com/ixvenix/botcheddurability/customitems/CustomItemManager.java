package com.ixvenix.botcheddurability.customitems;

import java.util.Collections;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Manages custom weapons and items tracked by BotchedDurability.
 */
public class CustomItemManager {

    private final JavaPlugin plugin;

    public CustomItemManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Register an item from the given ItemStack with the given durability.
     * The ItemStack is cloned so the original stays untouched.
     */
    public void registerItem(String id, ItemStack item,
                              int durability, int repairCost,
                              boolean unbreakable) {
        FileConfiguration config = plugin.getConfig();
        // The id becomes a config path segment, and '.' is the path separator, so an id containing
        // '.' nests under a deeper section.
        String path = "custom-items." + id;

        // Store the full item NBT data — no re-creating the item
        ItemStack savedItem = item.clone();
        // Re-registering an id overwrites these keys. Display name and custom model data are only
        // written when present, so values from an earlier registration can remain.
        config.set(path + ".item", savedItem);

        // Also save material and display name for lookup purposes
        config.set(path + ".material", item.getType().name());
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (meta.hasDisplayName()) {
                config.set(path + ".display-name", meta.getDisplayName());
            }
            if (meta.hasCustomModelData()) {
                config.set(path + ".custom-model-data", meta.getCustomModelData());
            }
        }

        config.set(path + ".max-durability", durability);
        config.set(path + ".repair.cost", repairCost);
        config.set(path + ".unbreakable", unbreakable);

        // Copy per-action damage amounts from the current damage config defaults
        config.set(path + ".damage.weapon-hit", plugin.getConfig().getInt("damage.weapon-hit", 1));
        config.set(path + ".damage.block-break", plugin.getConfig().getInt("damage.block-break", 1));
        config.set(path + ".damage.armor-hit", plugin.getConfig().getInt("damage.armor-hit", 1));

        // Every registration writes the whole config file to disk.
        plugin.saveConfig();
    }

    /**
     * Returns a set of all registered custom weapon IDs.
     */
    public Set<String> getRegisteredItems() {
        ConfigurationSection section =
                plugin.getConfig().getConfigurationSection("custom-items");
        if (section == null) {
            return Collections.emptySet();
        }
        return section.getKeys(false);
    }

    /**
     * Unregister an item by its ID.
     * @return true if the item was found and removed.
     */
    public boolean unregisterItem(String id) {
        String path = "custom-items." + id;
        if (!plugin.getConfig().contains(path)) {
            return false;
        }
        // Setting the path to null removes the whole entry, including any attack-damage or
        // attack-speed defaults DamageManager saved under it.
        plugin.getConfig().set(path, null);
        plugin.saveConfig();
        return true;
    }

    /**
     * Create a fresh ItemStack for the given custom weapon ID.
     * Returns null if the ID is not registered.
     */
    public ItemStack createItem(String id) {
        FileConfiguration config = plugin.getConfig();
        String path = "custom-items." + id;

        if (!config.contains(path)) {
            return null;
        }

        // Retrieve the full stored item as deserialized by Bukkit
        ItemStack item = config.getItemStack(path + ".item");
        if (item == null) {
            return null;
        }

        // Cloned so callers can change the returned stack without touching the copy held in the
        // loaded config.
        return item.clone();
    }
}
