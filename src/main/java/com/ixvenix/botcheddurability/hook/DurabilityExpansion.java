/*
 * Answers PlaceholderAPI requests shaped slot_value for an online player: onRequest splits the key
 * at its first underscore, picks the item in that inventory slot and reads it through
 * DurabilityManager. The peekDurability array, current at index 0 and maximum at index 1, decides
 * every value, and when it is null the levels and repair cost are never asked for. A null return
 * marks an unknown placeholder, while an empty string means a known one with nothing to show.
 */
package com.ixvenix.botcheddurability.hook;

import com.ixvenix.botcheddurability.durability.DurabilityManager;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * PlaceholderAPI expansion that exposes item durability readouts.
 *
 * <p>Identifier: {@code %botcheddurability_<slot>_<what>%}</p>
 *
 * <p>Slots: {@code held} (also {@code hand}, {@code mainhand}), {@code offhand}, {@code helmet},
 * {@code chestplate}, {@code leggings}, {@code boots}.</p>
 *
 * <p>What to read from a slot: {@code tracked}, {@code current}, {@code max},
 * {@code percent}, {@code reinforced}, {@code fortified}, {@code repair_cost}.</p>
 */
public final class DurabilityExpansion extends PlaceholderExpansion {

    private final JavaPlugin plugin;
    private final DurabilityManager durability;

    public DurabilityExpansion(JavaPlugin plugin, DurabilityManager durability) {
        this.plugin = plugin;
        this.durability = durability;
    }

    @Override
    public String getIdentifier() { return "botcheddurability"; }

    @Override
    public String getAuthor() { return "IxveNix"; }

    @Override
    public String getVersion() { return plugin.getPluginMeta().getVersion(); }

    /**
     * Keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override
    public boolean persist() { return true; }

    @Override
    public String onRequest(OfflinePlayer offline, String params) {
        if (offline == null) return "";
        String key = params.toLowerCase(Locale.ROOT);
        int cut = key.indexOf('_');
        // Rejects keys with no underscore (index -1) or a leading one such as "_max" (index 0).
        if (cut <= 0) return null;

        String slot = key.substring(0, cut);
        // Only the first underscore splits, so "held_repair_cost" gives slot "held" and value
        // "repair_cost".
        String value = key.substring(cut + 1);

        Player player = offline.getPlayer();
        if (player == null) return "";

        PlayerInventory inv = player.getInventory();
        ItemStack item = switch (slot) {
            case "held", "hand", "mainhand" -> inv.getItemInMainHand();
            case "offhand"    -> inv.getItemInOffHand();
            case "helmet"     -> inv.getHelmet();
            case "chestplate" -> inv.getChestplate();
            case "leggings"   -> inv.getLeggings();
            case "boots"      -> inv.getBoots();
            default           -> null;
        };

        // An empty armor slot can also give null, so only a null from an unknown slot name is
        // rejected; known slots go on with a possibly null item.
        if (item == null && !slot.matches("held|hand|mainhand|offhand|helmet|chestplate|leggings|boots")) {
            return null;
        }

        int[] cd = durability.peekDurability(item);

        return switch (value) {
            case "tracked"    -> cd == null ? "no" : "yes";
            case "current"    -> cd == null ? "" : String.valueOf(cd[0]);
            case "max"        -> cd == null ? "" : String.valueOf(cd[1]);
            // Floors the ratio, so 37 of 250 gives 3700 / 250 = 14.8, shown as 14; a max of zero
            // or below gives "" instead of dividing.
            case "percent"    -> cd == null || cd[1] <= 0 ? "" : String.valueOf((int) Math.floor(cd[0] * 100.0 / cd[1]));
            case "reinforced" -> cd == null ? "0" : String.valueOf(durability.getReinforcedLevel(item));
            case "fortified"  -> cd == null ? "0" : String.valueOf(durability.getFortifiedLevel(item));
            case "repair_cost"-> cd == null ? "" : String.valueOf(durability.getRepairCost(item));
            default           -> null;
        };
    }
}
