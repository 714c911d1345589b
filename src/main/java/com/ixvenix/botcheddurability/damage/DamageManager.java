package com.ixvenix.botcheddurability.damage;

import com.ixvenix.botcheddurability.matching.ItemMatcher;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Manages custom attack-damage and attack-speed values for vanilla and custom
 * items.
 *
 * All values stored and exposed by this class are TOTAL stats — the player's
 * base value plus the item's additive modifiers. The underlying Bukkit
 * AttributeModifier amounts are kept as total minus base internally so that
 * the total always works out correctly.
 *
 * Every edit also snapshots the item's original values and whether it already
 * carried modifiers, so an edited item can later be reverted.
 */
public class DamageManager {

    /** Vanilla player attack-damage base on all items. */
    public static final double PLAYER_BASE_DAMAGE = 1.0;

    /** Vanilla player attack-speed base on all items. */
    public static final double PLAYER_BASE_SPEED = 4.0;

    /** Upper bound for attack damage. */
    public static final double MAX_DAMAGE = 2048.0;

    /** Upper bound for attack speed. */
    public static final double MAX_SPEED = 1024.0;

    // Stable keys for the additive base modifiers.
    private static final NamespacedKey BASE_DAMAGE_KEY =
            NamespacedKey.minecraft("base_attack_damage");
    /**
     * Fixed keys mean the plugin always writes at most one modifier per attribute under a known
     * name.
     */
    private static final NamespacedKey BASE_SPEED_KEY =
            NamespacedKey.minecraft("base_attack_speed");

    private final JavaPlugin plugin;
    private final ItemMatcher itemMatcher;

    /** Total damage value written for this item. */
    private final NamespacedKey damageKey;
    /** Total speed value written for this item (null/absent = vanilla speed). */
    private final NamespacedKey speedKey;
    /** Set once damage has been edited manually by a player — editor afterward only. */
    private final NamespacedKey manualKey;
    /** The item's original total attack damage, captured before the first edit. */
    private final NamespacedKey originalDamageKey;
    /** The item's original total attack speed, captured before the first edit. */
    private final NamespacedKey originalSpeedKey;
    /** 1 if the item carried its own attribute modifiers before any edit, else 0. */
    private final NamespacedKey hadModifiersKey;

    public DamageManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.itemMatcher = new ItemMatcher(plugin);
        this.damageKey = new NamespacedKey(plugin, "attack_damage");
        this.speedKey = new NamespacedKey(plugin, "attack_speed");
        this.manualKey = new NamespacedKey(plugin, "damage_manual");
        this.originalDamageKey = new NamespacedKey(plugin, "original_attack_damage");
        this.originalSpeedKey = new NamespacedKey(plugin, "original_attack_speed");
        this.hadModifiersKey = new NamespacedKey(plugin, "had_attribute_modifiers");
    }

    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("damage-editor.enabled", true);
    }

    // ------------------------------------------------------------------
    // Totals — what the player actually sees.
    // ------------------------------------------------------------------

    /** Current total attack damage of the item (vanilla base plus additive modifiers). */
    public double getAttackDamage(ItemStack item) {
        // A single +6 damage modifier gives a total of 7.0. For speed, a -2.4 modifier gives 4.0 -
        // 2.4 = 1.6.
        return PLAYER_BASE_DAMAGE + sumAdditive(item, Attribute.ATTACK_DAMAGE);
    }

    /** Current total attack speed of the item (vanilla base plus additive modifiers). */
    public double getAttackSpeed(ItemStack item) {
        return PLAYER_BASE_SPEED + sumAdditive(item, Attribute.ATTACK_SPEED);
    }

    /** True if the item currently carries a BotchedDurability damage edit. */
    public boolean isEdited(ItemStack item) {
        if (!hasMeta(item)) return false;
        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        // Only the damage or speed keys count as an edit. Captured originals alone do not.
        return pdc.has(damageKey, PersistentDataType.DOUBLE)
                || pdc.has(speedKey, PersistentDataType.DOUBLE);
    }

    /** True if a player has manually edited this item's damage at least once. */
    public boolean isManuallyEdited(ItemStack item) {
        if (!hasMeta(item)) return false;
        return item.getItemMeta().getPersistentDataContainer().has(manualKey, PersistentDataType.BYTE);
    }

    /** Where the item's current damage value came from: "manual", "vanilla" or a config entry. */
    public String getSource(ItemStack item) {
        // Same priority order as sync(): manual first, then a custom-item entry with
        // attack-damage, then a material entry, then vanilla.
        if (isManuallyEdited(item)) return "manual";

        String customId = itemMatcher.findCustomItemId(item);
        if (customId != null && plugin.getConfig().contains("custom-items." + customId + ".attack-damage")) {
            return "custom-item:" + customId;
        }
        if (plugin.getConfig().contains(materialPath(item) + ".damage")) {
            return "material";
        }
        return "vanilla";
    }

    // ------------------------------------------------------------------
    // Setting / resetting edits on a live item.
    // ------------------------------------------------------------------

    /**
     * Manually set the item's total attack damage (as a player would via the
     * editor menu). Captures originals and marks the item manually edited.
     */
    public boolean setDamage(ItemStack item, double totalDamage) {
        return apply(item, totalDamage, null, true);
    }

    /** Manually set the item's total attack speed. */
    public boolean setSpeed(ItemStack item, double totalSpeed) {
        return apply(item, null, totalSpeed, true);
    }

    /**
     * Remove every BotchedDurability edit and restore the item to whatever it
     * carried before the plugin first touched it. Appearance is never altered.
     */
    public boolean reset(ItemStack item) {
        if (!hasMeta(item)) return false;
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // Originals are written on the first apply(), so an item without them has never been
        // edited.
        if (!pdc.has(originalDamageKey, PersistentDataType.DOUBLE)) {
            return false; // nothing to revert
        }

        boolean hadModifiers = pdc.getOrDefault(hadModifiersKey, PersistentDataType.BYTE, (byte) 0) == 1;
        double originalDamage = pdc.get(originalDamageKey, PersistentDataType.DOUBLE);
        // An absent speed original means 4.0, a total with no speed bonus.
        double originalSpeed = pdc.getOrDefault(originalSpeedKey, PersistentDataType.DOUBLE, PLAYER_BASE_SPEED);

        // Both attributes are cleared before restoring. Modifiers of other attributes are left as
        // they are.
        meta.removeAttributeModifier(Attribute.ATTACK_DAMAGE);
        meta.removeAttributeModifier(Attribute.ATTACK_SPEED);
        // Only the totals are restored, as one modifier each with amount total minus base, so an
        // original damage of 7 comes back as +6. The original per-slot split and any non-additive
        // modifiers are not recreated.
        if (hadModifiers) {
            addModifier(meta, Attribute.ATTACK_DAMAGE, BASE_DAMAGE_KEY, originalDamage - PLAYER_BASE_DAMAGE);
            addModifier(meta, Attribute.ATTACK_SPEED, BASE_SPEED_KEY, originalSpeed - PLAYER_BASE_SPEED);
        } else if (meta.getAttributeModifiers() != null && !meta.getAttributeModifiers().isEmpty()) {
            // Other modifiers remain — put back the material's default damage and speed entries.
            Multimap<Attribute, AttributeModifier> defaults =
                    item.getType().getDefaultAttributeModifiers(EquipmentSlot.HAND);
            for (Map.Entry<Attribute, AttributeModifier> entry : defaults.entries()) {
                if (entry.getKey() == Attribute.ATTACK_DAMAGE || entry.getKey() == Attribute.ATTACK_SPEED) {
                    meta.addAttributeModifier(entry.getKey(), entry.getValue());
                }
            }
        } else {
            // No modifiers left — clear them so the item falls back to its material defaults.
            meta.setAttributeModifiers(null);
        }

        // All six keys are cleared, so the next apply() captures fresh originals from the restored
        // item.
        pdc.remove(damageKey);
        pdc.remove(speedKey);
        pdc.remove(manualKey);
        pdc.remove(originalDamageKey);
        pdc.remove(originalSpeedKey);
        pdc.remove(hadModifiersKey);
        item.setItemMeta(meta);
        return true;
    }

    // ------------------------------------------------------------------
    // Saving defaults into the config.
    // ------------------------------------------------------------------

    /**
     * Save the given total damage/speed as the default for the item's
     * material or custom-item entry — without applying it.
     *
     * @return the config path that was written, e.g. "custom-items.x" or
     *         "damage-editor.materials.DIAMOND_SWORD".
     */
    public String saveDefault(ItemStack item, double totalDamage, Double totalSpeed) {
        FileConfiguration config = plugin.getConfig();
        String customId = itemMatcher.findCustomItemId(item);
        String path;
        if (customId != null) {
            path = "custom-items." + customId;
            // A null speed removes the speed key, so sync() then leaves vanilla speed. Values are
            // saved unclamped, and sync() clamps them when applying.
            config.set(path + ".attack-damage", totalDamage);
            config.set(path + ".attack-speed", totalSpeed);
        } else {
            path = materialPath(item);
            config.set(path + ".damage", totalDamage);
            config.set(path + ".speed", totalSpeed);
        }
        plugin.saveConfig();
        return path;
    }

    /**
     * Remove the item's saved default from the config.
     *
     * @return the config path that was modified, or null if nothing was stored.
     */
    public String clearDefault(ItemStack item) {
        FileConfiguration config = plugin.getConfig();
        String customId = itemMatcher.findCustomItemId(item);
        // A custom-item entry is cleared only if it carries attack-damage. Otherwise the material
        // entry is tried.
        if (customId != null && config.contains("custom-items." + customId + ".attack-damage")) {
            String path = "custom-items." + customId;
            config.set(path + ".attack-damage", null);
            config.set(path + ".attack-speed", null);
            plugin.saveConfig();
            return path;
        }
        String path = materialPath(item);
        if (config.contains(path)) {
            // Removes the whole material section, speed included.
            config.set(path, null);
            plugin.saveConfig();
            return path;
        }
        return null;
    }

    // ------------------------------------------------------------------
    // Sync — reconcile an item with the current config.
    // ------------------------------------------------------------------

    /** True if another BotchedPlugin owns this item. */
    private boolean isOtherBotchedItem(ItemStack item) {
        // Assumes the meta is non-null, and sync() checks hasMeta() before calling this. Both
        // compat flags default to true.
        PersistentDataContainer pdc =
                item.getItemMeta().getPersistentDataContainer();
        FileConfiguration c = plugin.getConfig();
        return (c.getBoolean("compat.ignore-botchedskills-items", true)
                && pdc.has(new NamespacedKey("botchedskills", "kitchen_id"),
                        PersistentDataType.STRING))
                || (c.getBoolean("compat.ignore-botchedmobs-items", true)
                && pdc.has(new NamespacedKey("botchedmobs", "item"),
                        PersistentDataType.STRING));
    }

    /**
     * Detect the item's intended damage (config entry if one exists, otherwise
     * vanilla) and fix the item so its total matches. Manually edited items are
     * skipped — the editor owns them after the first manual change. Returns true
     * if the item was altered.
     */
    public boolean sync(ItemStack item) {
        // Manual edits lock out sync for good, and only reset() clears that lock.
        if (!isEnabled() || !hasMeta(item) || isManuallyEdited(item)) {
            return false;
        }

        // Ignore items owned by another BotchedPlugin — but strip any edit
        // left on one, so the two never overlap on a single item.
        if (isOtherBotchedItem(item)) {
            // Returns true only when an existing edit was actually removed.
            return isEdited(item) && reset(item);
        }

        Double damage = null;
        Double speed = null;

        // A custom-item entry or a material entry both carry a damage value;
        // either may omit speed, in which case vanilla speed stands.
        // With neither present, vanilla applies.
        FileConfiguration config = plugin.getConfig();
        String customId = itemMatcher.findCustomItemId(item);
        // A custom-item entry takes priority, but only when it has attack-damage. A custom item
        // without one falls back to its material entry.
        if (customId != null && config.contains("custom-items." + customId + ".attack-damage")) {
            damage = config.getDouble("custom-items." + customId + ".attack-damage");
            if (config.contains("custom-items." + customId + ".attack-speed")) {
                speed = config.getDouble("custom-items." + customId + ".attack-speed");
            }
        } else if (config.contains(materialPath(item) + ".damage")) {
            damage = config.getDouble(materialPath(item) + ".damage");
            if (config.contains(materialPath(item) + ".speed")) {
                speed = config.getDouble(materialPath(item) + ".speed");
            }
        }

        if (damage == null) {
            // No override desired — an earlier edit is undone so the item
            // returns to vanilla.
            return isEdited(item) && reset(item);
        }

        // Already matching? Then nothing to do.
        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        Double storedDamage = pdc.get(damageKey, PersistentDataType.DOUBLE);
        Double storedSpeed = pdc.get(speedKey, PersistentDataType.DOUBLE);
        // Compared with a 1e-6 tolerance because the values are doubles, and with the clamped
        // config values that apply() stores. The check reads the stored keys, not the item's live
        // modifiers.
        boolean damageMatches = storedDamage != null && Math.abs(storedDamage - clampDamage(damage)) < 0.000001;
        boolean speedMatches;
        if (speed == null) {
            // With no configured speed, a match requires that no speed is stored either.
            speedMatches = storedSpeed == null;
        } else {
            speedMatches = storedSpeed != null && Math.abs(storedSpeed - clampSpeed(speed)) < 0.000001;
        }

        if (damageMatches && speedMatches) {
            return false;
        }

        // A config default that no longer carries a speed must not leave an
        // old editor value behind from a previous config.
        if (speed == null && storedSpeed != null) {
            // Restores the pre-edit modifiers and clears the originals, so the apply() below
            // recaptures originals from the restored item and the old editor speed is gone.
            reset(item);
        }

        // Clamped to 0..2048 for damage and 0..1024 for speed, so 3000 damage becomes 2048.
        // Passing false keeps the manual lock unset.
        return apply(item,
                clampDamage(damage),
                speed == null ? null : clampSpeed(speed),
                false);
    }

    // ------------------------------------------------------------------
    // Internals.
    // ------------------------------------------------------------------

    /**
     * Write the requested totals. The first time an item is touched its
     * current values are captured so reset() can restore them.
     *
     * @param totalDamage new total damage, or null to leave damage untouched
     * @param totalSpeed  new total speed, or null to leave speed untouched
     * @param manual      true when driven by a player edit (locks out auto-sync)
     */
    private boolean apply(ItemStack item, Double totalDamage, Double totalSpeed, boolean manual) {
        if (!hasMeta(item)) return false;

        // Capture originals from the item exactly as it currently stands.
        double originalDamage = getAttackDamage(item);
        double originalSpeed = getAttackSpeed(item);

        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        // Only the first edit is snapshotted. Later edits keep the earliest originals, so reset()
        // always returns to the pre-plugin state.
        if (!pdc.has(originalDamageKey, PersistentDataType.DOUBLE)) {
            pdc.set(originalDamageKey, PersistentDataType.DOUBLE, originalDamage);
            pdc.set(originalSpeedKey, PersistentDataType.DOUBLE, originalSpeed);
            // Must be recorded before the defaults are materialised below, or it would always read
            // 1.
            pdc.set(hadModifiersKey, PersistentDataType.BYTE, (byte) (meta.hasAttributeModifiers() ? 1 : 0));
        }

        // A bare vanilla item carries no attribute modifiers of its own.
        // Materialise the material's defaults first so that editing one stat
        // (e.g. speed) never wipes the other off the item. The originals were
        // already captured above, so reset() still reverts the item.
        if (!meta.hasAttributeModifiers()) {
            Multimap<Attribute, AttributeModifier> defaults =
                    item.getType().getDefaultAttributeModifiers(EquipmentSlot.HAND);
            // The defaults are copied into a fresh multimap before being set on the meta.
            Multimap<Attribute, AttributeModifier> copy = ArrayListMultimap.create();
            copy.putAll(defaults);
            meta.setAttributeModifiers(copy);
        }

        // Remove first and add fresh to guarantee a single entry.
        if (totalDamage != null) {
            // Removing the attribute drops every modifier of it, materialised defaults included,
            // so the new modifier carries the whole bonus. A total of 8 damage is written as +7.
            meta.removeAttributeModifier(Attribute.ATTACK_DAMAGE);
            addModifier(meta, Attribute.ATTACK_DAMAGE, BASE_DAMAGE_KEY,
                    totalDamage - PLAYER_BASE_DAMAGE);
            pdc.set(damageKey, PersistentDataType.DOUBLE, totalDamage);
        }

        if (totalSpeed != null) {
            meta.removeAttributeModifier(Attribute.ATTACK_SPEED);
            // A total speed of 1.6 is written as 1.6 - 4.0 = -2.4.
            addModifier(meta, Attribute.ATTACK_SPEED, BASE_SPEED_KEY,
                    totalSpeed - PLAYER_BASE_SPEED);
            pdc.set(speedKey, PersistentDataType.DOUBLE, totalSpeed);
        } else if (!manual) {
            // A config-applied default may carry no speed entry — drop any
            // previously stored speed value.
            pdc.remove(speedKey);
        }

        if (manual) {
            // This lock is cleared only by reset().
            pdc.set(manualKey, PersistentDataType.BYTE, (byte) 1);
        }

        item.setItemMeta(meta);
        return true;
    }

    private void addModifier(ItemMeta meta, Attribute attribute, NamespacedKey key, double amount) {
        meta.addAttributeModifier(attribute, new AttributeModifier(
                key, amount, AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.MAINHAND));
    }

    /**
     * Sum of the item's additive (ADD_NUMBER) modifiers for an attribute,
     * applied to the mainhand/any/hand slot group. Falls back to vanilla item
     * defaults when the item carries no explicit attribute modifiers.
     */
    private double sumAdditive(ItemStack item, Attribute attribute) {
        // Null or air counts as no bonus, so the totals are just the player base.
        if (item == null || item.getType().isAir()) return 0.0;

        ItemMeta meta = item.getItemMeta();
        Collection<AttributeModifier> modifiers;
        if (meta != null && meta.hasAttributeModifiers()) {
            Collection<AttributeModifier> found = meta.getAttributeModifiers(attribute);
            modifiers = found == null ? List.of() : found;
        } else {
            // Without explicit modifiers, the material's hand defaults stand in.
            modifiers = item.getType().getDefaultAttributeModifiers(EquipmentSlot.HAND).get(attribute);
        }

        double total = 0.0;
        for (AttributeModifier modifier : new ArrayList<>(modifiers)) {
            // Only additive modifiers in the main-hand, hand or any slot groups count toward the
            // total. Multiplicative and other-slot modifiers are left out.
            if (modifier.getOperation() != AttributeModifier.Operation.ADD_NUMBER) continue;
            EquipmentSlotGroup group = modifier.getSlotGroup();
            if (group == EquipmentSlotGroup.MAINHAND
                    || group == EquipmentSlotGroup.HAND
                    || group == EquipmentSlotGroup.ANY) {
                total += modifier.getAmount();
            }
        }
        return total;
    }

    private boolean hasMeta(ItemStack item) {
        return item != null && !item.getType().isAir() && item.getItemMeta() != null;
    }

    private String materialPath(ItemStack item) {
        return "damage-editor.materials." + item.getType().name();
    }

    public static double clampDamage(double value) {
        // Clamps to the range 0 to 2048, so -1 becomes 0.
        return Math.max(0.0, Math.min(MAX_DAMAGE, value));
    }

    public static double clampSpeed(double value) {
        // Clamps to the range 0 to 1024.
        return Math.max(0.0, Math.min(MAX_SPEED, value));
    }
}
