package com.ixvenix.botcheddurability.durability;

import com.ixvenix.botcheddurability.matching.ItemMatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class DurabilityManager {

    private final JavaPlugin plugin;
    private final NamespacedKey currentKey;
    private final NamespacedKey maxKey;
    private final NamespacedKey reinforcedKey;
    private final NamespacedKey fortifiedKey;
    private final ItemMatcher itemMatcher;

    private static final String DEFAULT_LORE_FORMAT = "&7Durability: &a%current% &7/ &c%max%";

    // Recognized sibling items: if we're loaded alongside another IxveNix plugin, never
    // touch an item that plugin set up.
    private static final NamespacedKey SKILLS_ITEM =
            new NamespacedKey("botchedskills", "kitchen_id");
    private static final NamespacedKey MOBS_ITEM =
            new NamespacedKey("botchedmobs", "item");

    public DurabilityManager(JavaPlugin plugin) {
        this.plugin = plugin;
        // Stored data lives under these names in this plugin's namespace. Renaming one would
        // orphan the values already on existing items.
        this.currentKey = new NamespacedKey(plugin, "current_durability");
        this.maxKey = new NamespacedKey(plugin, "max_durability");
        this.reinforcedKey = new NamespacedKey(plugin, "reinforced_level");
        this.fortifiedKey = new NamespacedKey(plugin, "fortified_level");
        this.itemMatcher = new ItemMatcher(plugin);
    }

    public boolean isSupportedItem(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        // Never manage an item another IxveNix plugin has set up.
        if (isForeignItem(item)) return false;

        // Check if it's a custom item first
        if (itemMatcher.findCustomItemId(item) != null) {
            // The foreign check comes first, so a sibling plugin's item is refused even when it
            // matches a custom item.
            return true;
        }
        // Check if vanilla item is configured
        FileConfiguration config = plugin.getConfig();
        return config.contains("items." + item.getType().name());
    }

    /** True if this item belongs to another IxveNix plugin and should be left untouched. */
    public boolean isForeignItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        // Both compat checks default to on. Each needs the sibling key stored as a STRING.
        if (plugin.getConfig().getBoolean("compat.ignore-botchedskills-items", true)
                && pdc.has(SKILLS_ITEM, PersistentDataType.STRING)) return true;
        return plugin.getConfig().getBoolean("compat.ignore-botchedmobs-items", true)
                && pdc.has(MOBS_ITEM, PersistentDataType.STRING);
    }

    /**
     * Strip durability data from an item we previously took over (one that belongs to another
     * IxveNix plugin) and set its vanilla bar to match the durability it had with us.
     */
    public boolean release(ItemStack item) {
        if (!isForeignItem(item)) return false;
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // Returns false when neither key is present, so calling this on an item we never touched
        // changes nothing.
        if (!pdc.has(currentKey, PersistentDataType.INTEGER) && !pdc.has(maxKey, PersistentDataType.INTEGER)) {
            return false;
        }

        Integer current = pdc.get(currentKey, PersistentDataType.INTEGER);
        Integer max = pdc.get(maxKey, PersistentDataType.INTEGER);
        pdc.remove(currentKey);
        pdc.remove(maxKey);

        // Remove only OUR durability lore line.
        if (meta.hasLore()) {
            List<String> lore = new ArrayList<>(meta.getLore());
            lore.removeIf(matchesDurabilityLine(plugin.getConfig().getString("settings.lore-format", DEFAULT_LORE_FORMAT)));
            // An empty list is cleared to null rather than left as empty lore. Reinforced and
            // Fortified lines and keys stay on the item.
            meta.setLore(lore.isEmpty() ? null : lore);
        }

        // Put the vanilla bar at the same fraction of durability we tracked.
        if (meta instanceof Damageable d && current != null && max != null && max > 0) {
            int barMax = barMax(item, d);
            if (barMax > 0) {
                double used = 1.0 - Math.max(0.0, Math.min(1.0, current / (double) max));
                // Damage is capped at barMax - 1, as in updateDurabilityBar, so a released item at
                // zero durability is not left fully broken.
                d.setDamage(Math.min(barMax - 1, (int) Math.round(barMax * used)));
            }
        }
        item.setItemMeta(meta);
        return true;
    }

    /** The vanilla durability span of this item (its max-damage, else the material's). */
    private static int barMax(ItemStack item, Damageable d) {
        // The item's own max-damage wins over the material default. A result of 0 means the item
        // has no bar, and callers skip drawing it.
        return d.hasMaxDamage() ? d.getMaxDamage() : (int) item.getType().getMaxDurability();
    }

    /**
     * Reconcile our NBT with the item's real vanilla damage. Other plugins may repair/adjust the
     * durability bar directly via setDamage(); we treat that bar as authoritative by crediting
     * genuine external durability gained back into our own durability.
     *
     * Only external REPAIR is honored: our own usage lowers current below the bar-implied
     * value, so those cases are ignored and clicking a repaired item can't re-inflate damage.
     */
    private void syncFromVanilla(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (!(meta instanceof Damageable d)) return;
        Integer current = meta.getPersistentDataContainer().get(currentKey, PersistentDataType.INTEGER);
        Integer max = meta.getPersistentDataContainer().get(maxKey, PersistentDataType.INTEGER);
        int barMax = barMax(item, d);
        // All of these must be present and positive, or the ratios below would divide by zero or
        // read missing data; in that case nothing is changed.
        if (current == null || max == null || max <= 0 || barMax <= 0) return;

        // What the bar would show if our state were rendered by updateVisuals (damage is capped
        // at barMax - 1, so an item at 0 durability never reads as fully broken).
        int expected = Math.min(barMax - 1, (int) Math.round(barMax * (1.0 - current / (double) max)));
        // Actual is compared against expected with one point of slack, so a rounding difference
        // between the two conversions is not taken as a repair.
        int actual = d.getDamage();
        // Allow 1 point of slack for rounding; anything more means the bar was improved outside us.
        if (actual < expected - 1) {
            // Value as a durability-max fraction.
            int fromBar = (int) Math.round(max * (1.0 - actual / (double) barMax));
            // For example, with max 100, barMax 250 and current 40 the bar should read 150. If it
            // reads 50, fromBar is round(100 * 0.8) = 80, which beats 40 and is stored, capped at
            // max. A lower fromBar is never written, so our own wear is not undone.
            if (fromBar > current) {
                meta.getPersistentDataContainer().set(currentKey, PersistentDataType.INTEGER, Math.min(max, fromBar));
                item.setItemMeta(meta);
            }
        }
    }
    
    // Get max durability considering custom items
    public int getConfiguredMaxDurability(ItemStack item) {
        String customId = itemMatcher.findCustomItemId(item);
        int baseDurability;
        if (customId != null) {
            baseDurability = itemMatcher.getCustomItemDurability(customId);
        } else {
            // Vanilla items with no configured max use the material's own durability.
            baseDurability = plugin.getConfig().getInt("items." + item.getType().name() + ".max-durability",
                    item.getType().getMaxDurability());
        }
        // Fortification permanently raises the cap (level * bonus).
        return baseDurability + getFortifiedBonus(item);
    }

    public void setupItem(ItemStack item) {
        if (!isSupportedItem(item)) {
            return;
        }
        // Credit an outside repair before updateVisuals below redraws the bar from our data.
        syncFromVanilla(item);

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }

        int max = getConfiguredMaxDurability(item);

        // Stored max and current are only written the first time. Later config changes to the max
        // do not reach an item until repairItem rewrites them.
        if (!meta.getPersistentDataContainer().has(maxKey, PersistentDataType.INTEGER)) {
            int start = max;
            if (meta instanceof Damageable d && d.hasDamage()) {
                // Item already has wear from before the plugin was installed, adopt its state
                // proportionally instead of treating it as brand new.
                int barMax = barMax(item, d);
                if (barMax > 0) {
                    double left = 1.0 - Math.max(0.0, Math.min(1.0, d.getDamage() / (double) barMax));
                    // For example, max 1000, barMax 250 and damage 100 leave 0.6, so it starts at
                    // 600. The floor of 1 keeps an adopted item from starting at zero durability.
                    start = Math.max(1, Math.min(max, (int) Math.round(max * left)));
                }
            }
            meta.getPersistentDataContainer().set(maxKey, PersistentDataType.INTEGER, max);
            meta.getPersistentDataContainer().set(currentKey, PersistentDataType.INTEGER, start);
        }

        item.setItemMeta(meta);
        updateVisuals(item);
    }

    /**
     * Returns true only when the item broke, either destroyed or clamped to the minimum.
     */
    public boolean damageItem(ItemStack item, int amount) {
        if (!isSupportedItem(item)) {
            return false;
        }

        // ensure NBT exists; setupItem also absorbs any durability another plugin repaired on
        // this item before our damage is applied.
        setupItem(item);

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }

        Integer current = meta.getPersistentDataContainer().get(currentKey, PersistentDataType.INTEGER);
        Integer max = meta.getPersistentDataContainer().get(maxKey, PersistentDataType.INTEGER);

        if (current == null || max == null) {
            return false;
        }

        // Unbreakable items never take durability damage; just re-draw the bar and bail.
        if (isUnbreakable(item)) {
            // This runs after setup and sync, so an unbreakable item still carries our data and an
            // up-to-date bar.
            updateVisuals(item);
            return false;
        }

        current -= amount;

        if (current <= 0) {
            boolean destroyItem = plugin.getConfig().getBoolean("break.destroy-item", true);
            int minimumDurability = plugin.getConfig().getInt("break.minimum-durability", 1);

            if (destroyItem) {
                // An amount of zero removes the whole stack.
                item.setAmount(0); // destroy fully
                return true;
            }

            // The configured minimum is raised to at least 1, so a kept item never sits at zero.
            current = Math.max(minimumDurability, 1);
            meta.getPersistentDataContainer().set(currentKey, PersistentDataType.INTEGER, current);
            item.setItemMeta(meta);
            updateVisuals(item);
            return true;
        }

        meta.getPersistentDataContainer().set(currentKey, PersistentDataType.INTEGER, current);
        item.setItemMeta(meta);
        updateVisuals(item);
        return false;
    }

    /**
     * This is not a pure read. It writes our data onto a fresh item and may credit an external
     * repair. It returns -1 for unsupported items.
     */
    public int getCurrentDurability(ItemStack item) {
        if (!isSupportedItem(item)) {
            return -1;
        }

        // setupItem also picks up repairs made externally.
        setupItem(item);

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return -1;
        }

        Integer current = meta.getPersistentDataContainer().get(currentKey, PersistentDataType.INTEGER);
        return current != null ? current : -1;
    }

    /**
     * Non-mutating read of an item's durability: {@code [current, max]}. Defaults a fresh item
     * to full (the value setupItem would bake) WITHOUT writing anything, so callers polling it
     * leave no data on an untouched item. Returns {@code null} if the item isn't supported.
     */
    public int[] peekDurability(ItemStack item) {
        if (!isSupportedItem(item)) return null;
        int max = getConfiguredMaxDurability(item);
        ItemMeta meta = item.getItemMeta();
        Integer current = meta == null ? null
                : meta.getPersistentDataContainer().get(currentKey, PersistentDataType.INTEGER);
        // A stored current is clamped into 0..max, where max is the configured value and not the
        // one stored on the item.
        return new int[]{current == null ? max : Math.max(0, Math.min(current, max)), max};
    }

    /**
     * True if the item is damaged below its configured maximum OR has a stale max-durability
     * baked in that differs from the current config — i.e. repairing it would actually do something.
     */
    public boolean needsRepair(ItemStack item) {
        if (!isSupportedItem(item) || isUnbreakable(item)) {
            return false;
        }
        int current = getCurrentDurability(item);
        // Meta is read after getCurrentDurability, so it sees the keys that call may have just
        // written.
        ItemMeta meta = item.getItemMeta();
        Integer stored = meta == null ? null
                : meta.getPersistentDataContainer().get(maxKey, PersistentDataType.INTEGER);
        int max = getConfiguredMaxDurability(item);
        // A stored max that differs from the config also counts, so repairing refreshes it.
        return current >= 0 && (current < max || stored == null || stored != max);
    }

    public void repairItem(ItemStack item) {
        if (!isSupportedItem(item)) {
            return;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }

        int max = getConfiguredMaxDurability(item);

        // Repairing also refreshes the max-durability baked into the item, so a stale value from
        // an older config (e.g. 500 when the config now says 100) self-heals.
        meta.getPersistentDataContainer().set(maxKey, PersistentDataType.INTEGER, max);
        meta.getPersistentDataContainer().set(currentKey, PersistentDataType.INTEGER, max);
        item.setItemMeta(meta);
        updateVisuals(item);
    }

    public void updateVisuals(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }

        Integer current = meta.getPersistentDataContainer().get(currentKey, PersistentDataType.INTEGER);
        Integer max = meta.getPersistentDataContainer().get(maxKey, PersistentDataType.INTEGER);

        if (current == null || max == null) {
            return;
        }

        updateLore(meta, current, max);
        updateDurabilityBar(item, meta, current, max);

        item.setItemMeta(meta);
    }

    public int getDamageAmount(ItemStack item, String damageType) {
        String customId = itemMatcher.findCustomItemId(item);
        if (customId != null) {
            return itemMatcher.getCustomItemDamage(customId, damageType);
        }
        // Custom items take their damage from the matcher; others use the per-type value,
        // defaulting to 1.
        return plugin.getConfig().getInt("damage." + damageType, 1);
    }
    
    // Get damage amount considering player's rank and reinforcement
    public int getDamageAmount(Player player, ItemStack item, String damageType) {
        int baseDamage = getDamageAmount(item, damageType);

        // Determine rank save-chance from the multiplier.
        double multiplier = getDurabilityMultiplier(player);
        // A multiplier above 1 makes this negative and eats into the reinforced chance.
        double rankSaveChance = 1.0 - multiplier; // lower multiplier -> higher save chance

        // Extra save chance from the Reinforced level.
        double reinforcedSaveChance = getReinforcedSaveChance(item) / 100.0; // e.g., 20 -> 0.20

        // For example, a multiplier of 0.8 gives 0.2 and Reinforced III gives 0.3, for 0.5 in
        // total.
        double totalSaveChance = rankSaveChance + reinforcedSaveChance;

        // Ceiling.
        if (totalSaveChance > 0.95) {
            // The cap means every use still has at least a 5% chance to cost durability.
            totalSaveChance = 0.95;
        }

        if (Math.random() < totalSaveChance) {
            return 0;
        }

        // Each use costs either the full base damage or nothing; the save chance never scales the
        // amount.
        return baseDamage;
    }
    
    // Get durability multiplier based on player rank
    public double getDurabilityMultiplier(Player player) {
        if (!plugin.getConfig().getBoolean("durability-multipliers.enabled", false)) {
            // When disabled, every player gets the default, even if rank entries exist.
            return plugin.getConfig().getDouble("durability-multipliers.default", 1.0);
        }
        
        double bestMultiplier = plugin.getConfig().getDouble("durability-multipliers.default", 1.0);
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("durability-multipliers.ranks");
        if (section == null) return bestMultiplier;

        for (String rankName : section.getKeys(false)) {
            String permission = section.getString(rankName + ".permission");
            // A rank without a multiplier falls back to the current best, so it can never lower
            // the result.
            double multiplier = section.getDouble(rankName + ".multiplier", bestMultiplier);

            // Look for rank permission. We check both the constructed permission and the configured one.
            String own = "botcheddurability.rank." + rankName.toLowerCase(Locale.ROOT);
            // The rank-derived node counts only when explicitly set on the player, so a permission
            // granted only by default does not match every rank.
            boolean has = (player.isPermissionSet(own) && player.hasPermission(own))
                    || (permission != null && !permission.isEmpty() && player.hasPermission(permission));

            // Keep the lowest multiplier the player qualifies for.
            if (has && multiplier < bestMultiplier) {
                // Lower is better, so the player gets the best rank they qualify for rather than
                // the first one listed.
                bestMultiplier = multiplier;
            }
        }
        
        return bestMultiplier;
    }

    /** Matches our durability line: the default wording, or the given lore-format with any numbers. */
    private static Predicate<String> matchesDurabilityLine(String format) {
        Pattern ours = Pattern.compile(Pattern.quote(ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', format)))
                .replace("%current%", "\\E\\d+\\Q").replace("%max%", "\\E\\d+\\Q"));
        return line -> {
            String stripped = ChatColor.stripColor(line);
            return stripped.startsWith("Durability:") || ours.matcher(stripped).matches();
        };
    }

    private void updateLore(ItemMeta meta, int current, int max) {
        if (!plugin.getConfig().getBoolean("settings.lore-display", true)) {
            return;
        }

        String format = plugin.getConfig().getString("settings.lore-format", DEFAULT_LORE_FORMAT);
        String durabilityLine = ChatColor.translateAlternateColorCodes('&',
                format.replace("%current%", String.valueOf(current))
                        .replace("%max%", String.valueOf(max)));

        List<String> lore = meta.hasLore()
                ? new ArrayList<>(meta.getLore())
                : new ArrayList<>();

        // Remove existing status lines before re-adding current.
        Predicate<String> ours = matchesDurabilityLine(format);
        lore.removeIf(existingLine -> {
            String stripped = ChatColor.stripColor(existingLine);
            // Only our durability line and lines whose colour-stripped text starts with these
            // prefixes are replaced. Other lore lines are kept in their order, and the status lines
            // go to the end.
            return ours.test(existingLine)
                    || stripped.startsWith("Reinforced ")
                    || stripped.startsWith("Fortified ");
        });

        // Append status line.
        lore.add(durabilityLine);

        // Reinforced lore (aqua).
        Integer reinforcedLevel = meta.getPersistentDataContainer().get(reinforcedKey, PersistentDataType.INTEGER);
        if (reinforcedLevel != null && reinforcedLevel > 0) {
            String roman;
            switch (reinforcedLevel) {
                case 1: roman = "I"; break;
                case 2: roman = "II"; break;
                case 3: roman = "III"; break;
                case 4: roman = "IV"; break;
                case 5: roman = "V"; break;
                // Levels above 5 are shown as plain digits.
                default: roman = String.valueOf(reinforcedLevel); break;
            }
            lore.add("§bReinforced " + roman);
        }

        // Fortified lore (gold) — permanent increase of the durability cap.
        Integer fortifiedLevel = meta.getPersistentDataContainer().get(fortifiedKey, PersistentDataType.INTEGER);
        if (fortifiedLevel != null && fortifiedLevel > 0) {
            String roman;
            switch (fortifiedLevel) {
                case 1: roman = "I"; break;
                case 2: roman = "II"; break;
                case 3: roman = "III"; break;
                case 4: roman = "IV"; break;
                case 5: roman = "V"; break;
                default: roman = String.valueOf(fortifiedLevel); break;
            }
            lore.add("§6Fortified " + roman);
        }

        meta.setLore(lore);
    }

    private void updateDurabilityBar(ItemStack item, ItemMeta meta, int current, int max) {
        if (!(meta instanceof Damageable damageable)) {
            return;
        }

        int vanillaMax = barMax(item, damageable);
        if (vanillaMax <= 0) {
            return;
        }

        // Full durability -> no damage on the bar; 0 durability -> nearly empty bar.
        double percentUsed = 1.0 - ((double) current / (double) max);
        int vanillaDamage = (int) Math.round(vanillaMax * percentUsed);

        if (vanillaDamage < 0) vanillaDamage = 0;
        // At zero durability percentUsed is 1 and the damage would equal vanillaMax, so it is held
        // one below. For example, max 200, current 50 and vanillaMax 250 give round(187.5) = 188.
        if (vanillaDamage >= vanillaMax) vanillaDamage = vanillaMax - 1;

        damageable.setDamage(vanillaDamage);
    }

    // Reinforced API
    public void setReinforcedLevel(ItemStack item, int level) {
        if (item == null || item.getType().isAir()) return;
        // The level is clamped into 0..5.
        if (level < 0) level = 0; if (level > 5) level = 5;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        meta.getPersistentDataContainer().set(reinforcedKey, PersistentDataType.INTEGER, level);
        item.setItemMeta(meta);
        updateVisuals(item);
    }

    public int getReinforcedLevel(ItemStack item) {
        if (item == null || item.getType().isAir()) return 0;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return 0;
        Integer level = meta.getPersistentDataContainer().get(reinforcedKey, PersistentDataType.INTEGER);
        return level == null ? 0 : level;
    }

    public int getReinforcedSaveChance(ItemStack item) {
        int level = getReinforcedLevel(item);
        // Ten percent per level; levels are clamped to 0..5 by the setter.
        return level * 10; // e.g., 1..5 -> 10%..50%
    }

    /** Whether this item is configured unbreakable (checks custom items then vanilla materials). */
    public boolean isUnbreakable(ItemStack item) {
        String customId = itemMatcher.findCustomItemId(item);
        if (customId != null) {
            // Custom items look up their own entry only and never fall back to the material's
            // setting.
            return plugin.getConfig().getBoolean("custom-items." + customId + ".unbreakable", false);
        }
        return plugin.getConfig().getBoolean("items." + item.getType().name() + ".unbreakable", false);
    }

    /**
     * Set the Fortified level (0..5). Fortified permanently raises the item's max durability by
     * {@link #getFortifiedBonus(ItemStack)}. Setting a level also immediately restores the item
     * to its new maximum.
     */
    public void setFortifiedLevel(ItemStack item, int level) {
        if (item == null || item.getType().isAir()) return;
        if (level < 0) level = 0; if (level > 5) level = 5;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        // The level is saved before the repair so the new cap, including the fortified bonus, is
        // what repairItem writes. Setting a level therefore also fully restores the item.
        meta.getPersistentDataContainer().set(fortifiedKey, PersistentDataType.INTEGER, level);
        item.setItemMeta(meta);
        // The max durability just changed; re-establish the item at its new max and redraw.
        repairItem(item);
    }

    /** The item's Fortified level (0 if never fortified). */
    public int getFortifiedLevel(ItemStack item) {
        if (item == null || item.getType().isAir()) return 0;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return 0;
        Integer level = meta.getPersistentDataContainer().get(fortifiedKey, PersistentDataType.INTEGER);
        return level == null ? 0 : level;
    }

    /** Durability added onto the cap per Fortified level ({@code level * 500}). */
    public int getFortifiedBonus(ItemStack item) {
        int level = getFortifiedLevel(item);
        // For example, level 2 on a 250-durability item gives a cap of 1250.
        return level * 500;
    }

    // Get repair cost for item
    public int getRepairCost(ItemStack item) {
        String customId = itemMatcher.findCustomItemId(item);
        if (customId != null) {
            return itemMatcher.getCustomItemRepairCost(customId);
        }
        // A per-item cost falls back to the global money cost, then to 0.
        return plugin.getConfig().getInt("items." + item.getType().name() + ".repair.cost",
                plugin.getConfig().getInt("repair.money.cost", 0));
    }
}
