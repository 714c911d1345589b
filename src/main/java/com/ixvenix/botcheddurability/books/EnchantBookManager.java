/*
 * Builds enchanted books for the two supported effect types at levels 1 to 5 and reads them back
 * later. Each book is marked by a type string and an integer level in its persistent data, and the
 * recognition check requires both. The type and level getters run that check first and return null
 * or 0 for anything else. The display name and lore are built from the same type and level and are
 * only for display.
 */
package com.ixvenix.botcheddurability.books;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class EnchantBookManager {

    private final JavaPlugin plugin;

    /**
     * Books are recognised by these plugin-namespaced keys alone, not by their name or lore.
     */
    private final NamespacedKey enchantTypeKey;
    private final NamespacedKey enchantLevelKey;

    public EnchantBookManager(JavaPlugin plugin) {
        this.plugin = plugin;

        this.enchantTypeKey = new NamespacedKey(plugin, "book_enchant_type");
        this.enchantLevelKey = new NamespacedKey(plugin, "book_enchant_level");
    }

    @SuppressWarnings("deprecation")
    public ItemStack createBook(String type, int level) {
        // Callers must handle null, which is returned for a level outside 1 to 5 or an unsupported
        // type.
        if (level < 1 || level > 5) {
            return null;
        }

        if (!type.equalsIgnoreCase("reinforced") && !type.equalsIgnoreCase("fortified")) {
            return null;
        }

        ItemStack book = new ItemStack(Material.ENCHANTED_BOOK);
        ItemMeta meta = book.getItemMeta();

        // Without meta, the returned book has no tags, so isEnchantBook will not recognise it.
        if (meta == null) {
            return book;
        }

        // The stored type is kept lowercase, so "FORTIFIED" is saved as "fortified".
        String cleanType = type.toLowerCase();
        String displayType = cleanType.equals("reinforced") ? "Reinforced" : "Fortified";
        String roman = toRoman(level);

        meta.setDisplayName(ChatColor.AQUA + displayType + " " + roman + " Book");

        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "BotchedDurability Enchant Book");
        lore.add("");

        if (cleanType.equals("reinforced")) {
            // A level 3 book shows "+30% durability save chance".
            lore.add(ChatColor.GRAY + "Effect: " + ChatColor.GREEN + "+" + (level * 10) + "% durability save chance");
        }

        if (cleanType.equals("fortified")) {
            // A level 2 book shows "+1000 max durability".
            lore.add(ChatColor.GRAY + "Effect: " + ChatColor.GOLD + "+" + (level * 500) + " max durability");
        }

        lore.add("");
        lore.add(ChatColor.YELLOW + "Right-click a BotchedDurability item");
        lore.add(ChatColor.YELLOW + "to apply this enchant.");

        meta.setLore(lore);

        // These two entries are exactly what isEnchantBook tests for.
        meta.getPersistentDataContainer().set(enchantTypeKey, PersistentDataType.STRING, cleanType);
        meta.getPersistentDataContainer().set(enchantLevelKey, PersistentDataType.INTEGER, level);

        book.setItemMeta(meta);

        return book;
    }

    public boolean isEnchantBook(ItemStack item) {
        if (item == null) {
            return false;
        }

        if (item.getType() != Material.ENCHANTED_BOOK) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();

        if (meta == null) {
            return false;
        }

        // Both entries must be present with these data types, so an item with only one of them is
        // not a book.
        return meta.getPersistentDataContainer().has(enchantTypeKey, PersistentDataType.STRING)
                && meta.getPersistentDataContainer().has(enchantLevelKey, PersistentDataType.INTEGER);
    }

    public String getBookType(ItemStack item) {
        if (!isEnchantBook(item)) {
            return null;
        }

        return item.getItemMeta().getPersistentDataContainer().get(enchantTypeKey, PersistentDataType.STRING);
    }

    public int getBookLevel(ItemStack item) {
        if (!isEnchantBook(item)) {
            return 0;
        }

        // Guards against a missing value, giving 0, which the listener treats as invalid.
        Integer level = item.getItemMeta().getPersistentDataContainer().get(enchantLevelKey, PersistentDataType.INTEGER);
        return level == null ? 0 : level;
    }

    /**
     * Levels 1 to 5 map to numerals. Any other level falls back to plain digits, though createBook
     * only ever passes 1 to 5.
     */
    private String toRoman(int level) {
        return switch (level) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            default -> String.valueOf(level);
        };
    }
}
