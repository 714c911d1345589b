/*
 * Runs as a Bukkit plugin that adds custom item durability, repair pricing, durability enchant
 * books and an attack damage editor, and dispatches every /botcheddurability subcommand. onEnable
 * first writes and migrates config.yml, then builds the managers, hands them to the three event
 * listeners and syncs inventories of players already online, so the managers exist before any
 * listener or command can run. onCommand dispatches on the first argument, checks permission and
 * sender type, reads the held item or worn armor and delegates to the managers, charging through
 * RepairManager before a paid repair or book purchase hands anything over. The damage subcommands
 * go through handleDamageCommand, and onTabComplete offers suggestions filtered by the typed
 * prefix.
 */
package com.ixvenix.botcheddurability;

import com.ixvenix.botcheddurability.books.EnchantBookListener;
import com.ixvenix.botcheddurability.books.EnchantBookManager;
import com.ixvenix.botcheddurability.config.ConfigManager;
import com.ixvenix.botcheddurability.customitems.CustomItemManager;
import com.ixvenix.botcheddurability.damage.DamageListener;
import com.ixvenix.botcheddurability.damage.DamageManager;
import com.ixvenix.botcheddurability.durability.DurabilityManager;
import com.ixvenix.botcheddurability.guide.Guide;
import com.ixvenix.botcheddurability.hook.DurabilityExpansion;
import com.ixvenix.botcheddurability.listeners.DurabilityListener;
import com.ixvenix.botcheddurability.repair.RepairManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * Serves both as the command executor, through JavaPlugin's default command routing, and as the
 * tab completer that onEnable attaches to the command.
 */
public final class BotchedDurability extends JavaPlugin implements TabCompleter {

    /**
     * The managers are created once in onEnable and shared by the commands, the listeners and the
     * placeholder expansion; reload does not replace any of them and only calls
     * repairManager.load.
     */
    private ConfigManager configManager;
    private CustomItemManager customItemManager;
    private DurabilityManager durabilityManager;
    private RepairManager repairManager;
    private EnchantBookManager enchantBookManager;
    private DamageManager damageManager;
    /**
     * Kept as a field, unlike the other two listeners, because reload and damage cleardefault call
     * syncInventory on it for each online player.
     */
    private DamageListener damageListener;

    @Override
    public void onEnable() {
        // saveDefaultConfig writes the bundled config.yml only when none exists, so migrateConfig
        // always has a file to read; migration runs before any manager is built, so config read
        // while they are constructed already holds the migrated keys.
        saveDefaultConfig();
        migrateConfig();

        // Copy the bundled documentation out of the jar so server owners can read it.
        // saveResource with replace=true always overwrites, so these files match the
        // installed version.
        for (String doc : new String[]{
                "README.txt", "COMMANDS.txt", "PERMISSIONS.txt", "CONFIG-GUIDE.txt", "CHANGELOG.txt"}) {
            saveResource(doc, true);
        }

        configManager = new ConfigManager(this);
        customItemManager = new CustomItemManager(this);
        durabilityManager = new DurabilityManager(this);
        repairManager = new RepairManager(this);
        enchantBookManager = new EnchantBookManager(this);
        damageManager = new DamageManager(this);

        // DamageListener takes both damageManager and durabilityManager, so it can only be built
        // after them.
        damageListener = new DamageListener(damageManager, this, durabilityManager);

        getServer().getPluginManager().registerEvents(
                new DurabilityListener(durabilityManager, this),
                this
        );
        getServer().getPluginManager().registerEvents(
                new EnchantBookListener(enchantBookManager, durabilityManager),
                this
        );
        getServer().getPluginManager().registerEvents(damageListener, this);

        // getCommand returns null when the command is not declared in plugin.yml, so
        // setTabCompleter is reached only when the command exists.
        if (getCommand("botcheddurability") != null) {
            getCommand("botcheddurability").setTabCompleter(this);
        }

        // Sync the inventories of anyone already online (e.g. after a reload).
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Runs after every manager and listener is set up, because syncInventory works through
            // damageManager and durabilityManager.
            damageListener.syncInventory(online);
        }

        // Expose item info to other plugins as %botcheddurability_...% placeholders.
        if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")
                && getConfig().getBoolean("placeholderapi", true)) {
            // The config flag defaults to true when the key is absent. Catching Throwable rather
            // than Exception also covers linkage errors such as a missing PlaceholderAPI class, so
            // a failed hook logs a warning instead of aborting onEnable.
            try {
                DurabilityExpansion expansion = new DurabilityExpansion(this, durabilityManager);
                // register returns false when the expansion is not registered; in that case
                // nothing is logged.
                if (expansion.register()) {
                    getLogger().info("Linked to PlaceholderAPI: %botcheddurability_...% placeholders are on.");
                }
            } catch (Throwable t) {
                getLogger().warning("Couldn't link to PlaceholderAPI: " + t.getMessage());
            }
        }

        getLogger().info("BotchedDurability v" + getPluginMeta().getVersion() + " has been enabled.");

        // Start the optional guide-book library; a failure there only logs a warning.
        try {
            // Wrapped in its own try because an exception escaping onEnable would make the server
            // disable the plugin after all listeners were already registered.
            Guide.enable(this, "durability", "botcheddurability", "botcheddurability");
        } catch (Throwable t) {
            getLogger().warning("Guide books could not start: " + t);
        }
    }

    /**
     * Upgrades an older config.yml (no "config-version") to the emerald-count price model.
     *
     * <p>If every price in the old file still matched the old factory defaults, the new
     * emerald defaults (repair 8, books 16/32/64/128/256 reinforced and 24/48/96/192/384
     * fortified) are written, custom item repair costs are scaled down by 10 and the money
     * multiplier is set to 10. If any price differs, the prices are kept as they are and the
     * multiplier is set to 1.
     */
    private void migrateConfig() {
        // config-version defaults to 1 when absent, so any file without the key is treated as old;
        // once it reads 2 the method returns at once, which makes the repeated calls from onEnable
        // and reload do nothing further.
        FileConfiguration c = getConfig();
        if (c.getInt("config-version", 1) >= 2) {
            return; // already migrated
        }

        // Old factory-default coin prices.
        boolean defaults = c.getInt("repair.money.cost", 1000) == 1000;
        int[] oldR = {5000, 10000, 25000, 50000, 100000};
        int[] oldF = {7500, 15000, 30000, 60000, 125000};
        // New factory-default emerald prices.
        int[] newR = {16, 32, 64, 128, 256};
        int[] newF = {24, 48, 96, 192, 384};
        // Index i holds level i + 1, so oldR[2] = 25000 is compared with book-prices.reinforced.3
        // and newR[2] = 64 is written there.
        for (int i = 0; i < 5; i++) {
            defaults &= c.getInt("book-prices.reinforced." + (i + 1), oldR[i]) == oldR[i];
            defaults &= c.getInt("book-prices.fortified." + (i + 1), oldF[i]) == oldF[i];
        }

        if (defaults) {
            // Untouched defaults: adopt the emerald defaults, charged at x10.
            c.set("repair.money.cost", 8);
            for (int i = 0; i < 5; i++) {
                c.set("book-prices.reinforced." + (i + 1), newR[i]);
                c.set("book-prices.fortified." + (i + 1), newF[i]);
            }
            // Scale item repair costs down to the new emerald scale (at least 1).
            for (String root : new String[]{"items", "custom-items"}) {
                // Both the "items" and "custom-items" sections are scanned; a missing section is
                // skipped, and only entries whose repair.cost is stored as an integer are
                // rescaled.
                ConfigurationSection sec = c.getConfigurationSection(root);
                if (sec == null) continue;
                for (String key : sec.getKeys(false)) {
                    String path = key + ".repair.cost";
                    if (sec.isInt(path)) {
                        // Divides by 10 and rounds up with a floor of 1: 25 becomes ceil(2.5) = 3,
                        // 5 becomes ceil(0.5) = 1, and 0 becomes 0 and is then raised to 1.
                        sec.set(path, Math.max(1, (int) Math.ceil(sec.getInt(path) / 10.0)));
                    }
                }
            }
            // The multiplier is written in both branches, so every migrated file ends with an
            // explicit value: 10 for rewritten defaults, 1 for kept prices.
            c.set("repair.money.money-multiplier", 10);
            getLogger().info("config.yml: prices are now emerald counts (repair 8, books 16-384) paid through BotchedEconomy at x10.");
        } else {
            // Customised prices: keep the operator's numbers, charge them unchanged.
            c.set("repair.money.money-multiplier", 1);
            getLogger().info("config.yml: kept your prices as they are (money-multiplier 1). They're now paid through BotchedEconomy.");
        }

        // Add the money keys with their defaults if they're missing.
        if (!c.contains("repair.money.currency")) c.set("repair.money.currency", "auto");
        if (!c.contains("repair.money.botchedeconomy-currency")) c.set("repair.money.botchedeconomy-currency", "");
        if (!c.contains("repair.money.item")) c.set("repair.money.item", "EMERALD");
        // Remove the obsolete check-balance-command key.
        c.set("repair.money.check-balance-command", null);

        // The version is written last and then saved, so the migrated file is recognised on the
        // next start; the in-memory config already holds every change, so callers need not reload
        // it.
        c.set("config-version", 2);
        saveConfig();
    }

    @Override
    public void onDisable() {
        getLogger().info("BotchedDurability has been disabled.");
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Returning false for another command name lets Bukkit print the usage text from
        // plugin.yml; every branch below returns true, so that text never appears for /bd itself.
        if (!command.getName().equalsIgnoreCase("botcheddurability")) {
            return false;
        }

        if (args.length == 0) {
            // Only show commands the sender can actually use.
            boolean admin = sender.hasPermission("botcheddurability.admin");
            // Holders of either the admin or the damage permission see the damage line, matching
            // the check in handleDamageCommand.
            boolean damage = admin || sender.hasPermission("botcheddurability.damage");
            sender.sendMessage("§bBotchedDurability §7v" + getPluginMeta().getVersion());
            if (admin) {
                sender.sendMessage("§7/bd register <id> <durability> <repaircost> [unbreakable]");
                sender.sendMessage("§7/bd give <player> <id>");
                sender.sendMessage("§7/bd enchant reinforced <level>");
                sender.sendMessage("§7/bd givebook <reinforced|fortified> <level>");
            }
            sender.sendMessage("§7/bd buybook <reinforced|fortified> <level>");
            if (admin) {
                sender.sendMessage("§7/bd unregister <id>");
            }
            sender.sendMessage("§7/bd info");
            if (admin) {
                sender.sendMessage("§7/bd list");
            }
            sender.sendMessage("§7/bd repair");
            sender.sendMessage("§7/bd repairall");
            if (damage) {
                sender.sendMessage("§7/bd damage §8- §7Damage editor (see /bd damage)");
            }
            if (admin) {
                sender.sendMessage("§7/bd reload");
            }
            return true;
        }

        if (args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("botcheddurability.admin")) {
                sender.sendMessage("§cYou do not have permission.");
                return true;
            }
            // Order matters: reloadConfig re-reads config.yml from disk, migrateConfig upgrades it
            // if the file on disk is still old, and only then does repairManager.load run, so it
            // sees migrated values. The other managers are not reloaded here.
            reloadConfig();
            migrateConfig();
            repairManager.load();
            // Re-sync online players' items with the reloaded config.
            for (Player online : Bukkit.getOnlinePlayers()) {
                damageListener.syncInventory(online);
            }
            sender.sendMessage("§aBotchedDurability config reloaded.");
            return true;
        }

        if (args[0].equalsIgnoreCase("register")) {
            // Pattern matching binds player only when the sender is a Player; console and command
            // blocks get the message instead. Here the player check comes before the permission
            // check, unlike reload.
            if (!(sender instanceof Player player)) {
                sender.sendMessage("§cOnly players can use this command.");
                return true;
            }
            if (!sender.hasPermission("botcheddurability.admin")) {
                sender.sendMessage("§cYou do not have permission.");
                return true;
            }
            if (args.length < 4) {
                player.sendMessage("§cUsage: /bd register <id> <durability> <repaircost> [unbreakable]");
                return true;
            }

            String id = args[1];
            int durability;
            int repairCost;
            boolean unbreakable = false;

            // Repair cost is parsed before durability, so when both are invalid the player sees
            // the repair cost error. Zero and negative numbers are not rejected here and go
            // straight to registerItem.
            try {
                repairCost = Integer.parseInt(args[3]);
            } catch (NumberFormatException e) {
                player.sendMessage("§cRepair cost must be a number.");
                return true;
            }

            try {
                durability = Integer.parseInt(args[2]);
            } catch (NumberFormatException e) {
                player.sendMessage("§cDurability must be a number.");
                return true;
            }

            if (args.length >= 5) {
                // Boolean.parseBoolean gives true only for "true" in any letter case; any other
                // word, such as "yes", yields false.
                unbreakable = Boolean.parseBoolean(args[4]);
            }

            ItemStack item = player.getInventory().getItemInMainHand();
            if (item.getType().isAir()) {
                player.sendMessage("§cHold an item first.");
                return true;
            }

            // registerItem returns nothing that is checked, so the success messages always follow
            // it.
            customItemManager.registerItem(id, item, durability, repairCost, unbreakable);

            player.sendMessage("§aCustom item registered!");
            player.sendMessage("§7ID: §f" + id);
            player.sendMessage("§7Durability: §f" + durability);
            player.sendMessage("§7Repair Cost: §f" + repairCost);
            player.sendMessage("§7Unbreakable: §f" + unbreakable);
            return true;
        }

        if (args[0].equalsIgnoreCase("info")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage("§cOnly players can use this command.");
                return true;
            }

            ItemStack item = player.getInventory().getItemInMainHand();
            if (item.getType().isAir()) {
                player.sendMessage("§cHold an item first.");
                return true;
            }

            if (!durabilityManager.isSupportedItem(item)) {
                // Unsupported items still show their attack damage and speed.
                player.sendMessage("§cThis item is not configured for BotchedDurability durability.");
                player.sendMessage("§7Attack Damage: §f" + fmt(damageManager.getAttackDamage(item)) + " §8(" + damageManager.getSource(item) + ")");
                player.sendMessage("§7Attack Speed: §f" + fmt(damageManager.getAttackSpeed(item)));
                return true;
            }

            // Make sure the item is set up before reading its stats.
            durabilityManager.setupItem(item);

            player.sendMessage("§bBotchedDurability Item Info");
            player.sendMessage("§7Attack Damage: §f" + fmt(damageManager.getAttackDamage(item)) + " §8(" + damageManager.getSource(item) + ")");
            player.sendMessage("§7Attack Speed: §f" + fmt(damageManager.getAttackSpeed(item)));
            player.sendMessage("§7Material: §f" + item.getType().name());
            player.sendMessage("§7Durability: §f" + durabilityManager.getCurrentDurability(item) + " / " + durabilityManager.getConfiguredMaxDurability(item));
            player.sendMessage("§7Max Durability: §f" + durabilityManager.getConfiguredMaxDurability(item));
            player.sendMessage("§7Repair Cost: §f" + repairManager.format(durabilityManager.getRepairCost(item)));
            player.sendMessage("§7Unbreakable: §f" + durabilityManager.isUnbreakable(item));
            double multiplier = durabilityManager.getDurabilityMultiplier(player);
            // Turns the multiplier into a percentage: a multiplier of 0.75 gives round(25.0) =
            // 25%, and 1.0 gives 0%.
            int saveChance = (int) Math.round((1.0 - multiplier) * 100.0);
            player.sendMessage("§7Durability Multiplier: §f" + multiplier);
            player.sendMessage("§7Durability Save Chance: §f" + saveChance + "%");
            return true;
        }

        if (args[0].equalsIgnoreCase("list")) {
            if (!sender.hasPermission("botcheddurability.admin")) {
                sender.sendMessage("§cYou do not have permission.");
                return true;
            }

            // The ids are listed in whatever order this set iterates.
            Set<String> items = customItemManager.getRegisteredItems();
            if (items.isEmpty()) {
                sender.sendMessage("§cNo custom items are registered.");
                return true;
            }

            sender.sendMessage("§bRegistered BotchedDurability Items:");
            for (String id : items) {
                sender.sendMessage("§7- §f" + id);
            }
            return true;
        }

        if (args[0].equalsIgnoreCase("unregister")) {
            if (!sender.hasPermission("botcheddurability.admin")) {
                sender.sendMessage("§cYou do not have permission.");
                return true;
            }
            if (args.length < 2) {
                sender.sendMessage("§cUsage: /bd unregister <id>");
                return true;
            }

            String id = args[1];
            // unregisterItem reports whether the id existed, which picks between the error and the
            // success message.
            boolean removed = customItemManager.unregisterItem(id);
            if (!removed) {
                sender.sendMessage("§cNo registered item found with ID: §f" + id);
                return true;
            }

            sender.sendMessage("§aUnregistered item: §f" + id);
            return true;
        }

        if (args[0].equalsIgnoreCase("damage")) {
            // handleDamageCommand does its own permission and sender checks and always returns
            // true.
            return handleDamageCommand(sender, args);
        }

        if (args[0].equalsIgnoreCase("repair")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage("§cOnly players can use this command.");
                return true;
            }

            ItemStack item = player.getInventory().getItemInMainHand();
            if (item.getType().isAir()) {
                player.sendMessage("§cHold an item first.");
                return true;
            }

            if (!durabilityManager.isSupportedItem(item)) {
                player.sendMessage("§cThis item is not configured for BotchedDurability.");
                return true;
            }

            // needsRepair is checked before any charge, so a player is never billed for an item
            // already at full durability.
            if (!durabilityManager.needsRepair(item)) {
                player.sendMessage("§cThat item is already at full durability.");
                return true;
            }

            // The cost is read before repairItem, so the amount charged and reported is the price
            // of the damaged item.
            int repairCost = durabilityManager.getRepairCost(item);
            // When money repair is on, check and charge the cost before repairing.
            if (repairManager.isMoneyRepairEnabled()) {
                // hasEnoughMoney is a pre-check and chargePlayer can still fail, so both results
                // are tested and the item is repaired only after a successful charge. With money
                // repair off the item is repaired free, yet the repaired message still quotes
                // repairCost.
                if (!repairManager.hasEnoughMoney(player, repairCost)) {
                    player.sendMessage(repairManager.getNoMoneyMessage(repairCost, repairManager.getCurrencyName()));
                    return true;
                }
                if (!repairManager.chargePlayer(player, repairCost)) {
                    player.sendMessage(repairManager.getNoMoneyMessage(repairCost, repairManager.getCurrencyName()));
                    return true;
                }
            }
            durabilityManager.repairItem(item);
            player.sendMessage(repairManager.getRepairedMessage(repairCost, repairManager.getCurrencyName()));
            return true;
        }

        if (args[0].equalsIgnoreCase("repairall")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage("§cOnly players can use this command.");
                return true;
            }

            // /bd repairall fixes the held item plus worn armor. First total up everything
            // that needs repair so one lump sum can be checked and charged.
            int totalCost = 0;
            int repaired = 0;

            // The held item is not tested with isSupportedItem here, unlike /bd repair;
            // needsRepair alone decides. Example: a damaged sword costing 8 and a damaged helmet
            // costing 8 give repaired = 2 and totalCost = 16, charged once.
            ItemStack mainHand = player.getInventory().getItemInMainHand();
            if (!mainHand.getType().isAir() && durabilityManager.needsRepair(mainHand)) {
                repaired++;
                totalCost += durabilityManager.getRepairCost(mainHand);
            }

            // getArmorContents has one entry per armor slot, and empty slots can come back as null
            // or air, hence both checks.
            for (ItemStack piece : player.getInventory().getArmorContents()) {
                if (piece != null && !piece.getType().isAir() && durabilityManager.needsRepair(piece)) {
                    repaired++;
                    totalCost += durabilityManager.getRepairCost(piece);
                }
            }
            if (repaired <= 0) {
                player.sendMessage("§cNothing to repair: your held item and armor are at full durability.");
                return true;
            }

            // One lump check and charge covering all of the repairs.
            if (repairManager.isMoneyRepairEnabled()) {
                if (!repairManager.hasEnoughMoney(player, totalCost)) {
                    player.sendMessage(repairManager.getNoMoneyMessage(totalCost, repairManager.getCurrencyName()));
                    return true;
                }
                if (!repairManager.chargePlayer(player, totalCost)) {
                    player.sendMessage(repairManager.getNoMoneyMessage(totalCost, repairManager.getCurrencyName()));
                    return true;
                }
            }

            // Now actually fix each item.
            if (!mainHand.getType().isAir() && durabilityManager.needsRepair(mainHand)) {
                durabilityManager.repairItem(mainHand);
            }
            for (ItemStack piece : player.getInventory().getArmorContents()) {
                if (piece != null && !piece.getType().isAir() && durabilityManager.needsRepair(piece)) {
                    durabilityManager.repairItem(piece);
                }
            }

            player.sendMessage("§aRepaired §f" + repaired + " §aitem(s) for §f" + repairManager.format(totalCost) + "§a.");
            return true;
        }

        if (args[0].equalsIgnoreCase("give")) {
            if (!sender.hasPermission("botcheddurability.admin")) {
                sender.sendMessage("§cYou do not have permission.");
                return true;
            }
            if (args.length < 3) {
                sender.sendMessage("§cUsage: /bd give <player> <id>");
                return true;
            }

            // Bukkit.getPlayer looks up online players by name, so an offline or unknown name gets
            // the error.
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage("§cThat player is not online.");
                return true;
            }

            String id = args[2];
            // createItem returns null for an id that is not registered.
            ItemStack item = customItemManager.createItem(id);
            if (item == null) {
                sender.sendMessage("§cCustom item not found: " + id);
                return true;
            }

            // Set up durability and damage before handing the item over.
            durabilityManager.setupItem(item);
            // sync's return value, which setdefault uses to count changes, is ignored here.
            damageManager.sync(item);

            // Overflow from a full inventory lands on the ground, so the item is not lost.
            giveOrDrop(target, item);

            sender.sendMessage("§aGave custom item §f" + id + " §ato §f" + target.getName() + "§a.");
            target.sendMessage("§aYou received custom item: §f" + id);
            return true;
        }

        if (args[0].equalsIgnoreCase("enchant")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage("§cOnly players can use this command.");
                return true;
            }

            if (!sender.hasPermission("botcheddurability.admin")) {
                sender.sendMessage("§cYou do not have permission.");
                return true;
            }

            if (args.length < 3) {
                player.sendMessage("§cUsage: /bd enchant reinforced <level>");
                return true;
            }

            // Both enchant names are accepted here even though the usage text names only
            // reinforced.
            if (!args[1].equalsIgnoreCase("reinforced") && !args[1].equalsIgnoreCase("fortified")) {
                player.sendMessage("§cUnknown enchant. Available: reinforced, fortified");
                return true;
            }

            int level;

            try {
                level = Integer.parseInt(args[2]);
            } catch (NumberFormatException e) {
                player.sendMessage("§cLevel must be a number.");
                return true;
            }

            // Levels outside 1 to 5 are refused before the held item is even read.
            if (level < 1 || level > 5) {
                player.sendMessage("§cReinforced level must be between 1 and 5.");
                return true;
            }

            ItemStack item = player.getInventory().getItemInMainHand();

            if (item.getType().isAir()) {
                player.sendMessage("§cHold an item first.");
                return true;
            }

            if (!durabilityManager.isSupportedItem(item)) {
                player.sendMessage("§cThis item is not configured for BotchedDurability.");
                return true;
            }

            // Exactly one of these two branches runs, because the name was validated above.
            if (args[1].equalsIgnoreCase("reinforced")) {
                durabilityManager.setReinforcedLevel(item, level);
                player.sendMessage("§aApplied Reinforced " + level + " to your item.");
                return true;
            }

            if (args[1].equalsIgnoreCase("fortified")) {
                durabilityManager.setFortifiedLevel(item, level);
                player.sendMessage("§aApplied Fortified " + level + " to your item.");
                return true;
            }
        }

        if (args[0].equalsIgnoreCase("givebook")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage("§cOnly players can use this command.");
                return true;
            }

            if (!sender.hasPermission("botcheddurability.admin")) {
                sender.sendMessage("§cYou do not have permission.");
                return true;
            }

            if (args.length < 3) {
                player.sendMessage("§cUsage: /bd givebook <reinforced|fortified> <level>");
                return true;
            }

            // The type is lowercased with the default locale and passed to createBook, which
            // decides validity; the level is not range-checked here, so a null book covers both a
            // bad type and an unsupported level.
            String type = args[1].toLowerCase();

            int level;

            try {
                level = Integer.parseInt(args[2]);
            } catch (NumberFormatException e) {
                player.sendMessage("§cLevel must be a number.");
                return true;
            }

            ItemStack book = enchantBookManager.createBook(type, level);

            if (book == null) {
                player.sendMessage("§cInvalid enchant type or level.");
                return true;
            }

            // Given to the sender, free of charge; this command takes no target player.
            giveOrDrop(player, book);

            player.sendMessage("§aGiven " + type + " " + level + " book.");
            return true;
        }

        if (args[0].equalsIgnoreCase("buybook")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage("§cOnly players can use this command.");
                return true;
            }

            if (args.length < 3) {
                player.sendMessage("§cUsage: /bd buybook <reinforced|fortified> <level>");
                return true;
            }

            String type = args[1].toLowerCase();
            int level;
            try {
                level = Integer.parseInt(args[2]);
            } catch (NumberFormatException e) {
                player.sendMessage("§cLevel must be a number.");
                return true;
            }

            // The book is built first, so an invalid type or level fails before any price lookup
            // or charge.
            ItemStack book = enchantBookManager.createBook(type, level);
            if (book == null) {
                player.sendMessage("§cInvalid enchant type or level.");
                return true;
            }

            // The price path is book-prices.<type>.<level>, for example book-prices.fortified.2;
            // -1 marks a missing key, while a configured 0 passes this check.
            int price = getConfig().getInt("book-prices." + type + "." + level, -1);
            if (price < 0) {
                player.sendMessage("§cThis book does not have a price configured.");
                return true;
            }

            // Unlike repairs, this charge is not conditioned on isMoneyRepairEnabled, so a book
            // purchase always goes through repairManager's money checks.
            if (!repairManager.hasEnoughMoney(player, price)) {
                player.sendMessage("§cYou need " + repairManager.format(price) + " to buy this book.");
                return true;
            }

            if (!repairManager.chargePlayer(player, price)) {
                player.sendMessage("§cCould not charge you for this book.");
                return true;
            }

            // The book is handed over only after chargePlayer succeeds.
            giveOrDrop(player, book);
            player.sendMessage("§aPurchased " + type + " " + level + " book for §f" + repairManager.format(price) + "§a.");
            return true;
        }

        sender.sendMessage("§cUnknown command.");
        return true;
    }

    /**
     * Handles /bd damage ...
     * Adjusts the attack damage and attack speed the player sees for the
     * item in their main hand.
     */
    private boolean handleDamageCommand(CommandSender sender, String[] args) {
        // Permission is checked before sender type, so a console holding the permission reaches
        // the player-only message.
        if (!sender.hasPermission("botcheddurability.damage")
                && !sender.hasPermission("botcheddurability.admin")) {
            sender.sendMessage("§cYou do not have permission.");
            return true;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage("§cOnly players can use this command.");
            return true;
        }

        // Help appears when no subcommand is given even while the editor is disabled, because the
        // enabled check comes after.
        if (args.length < 2) {
            sendDamageHelp(player);
            return true;
        }

        if (!damageManager.isEnabled()) {
            player.sendMessage("§cThe damage editor is disabled in config.yml (damage-editor.enabled).");
            return true;
        }

        // Locale.ROOT keeps the lowercasing independent of the server's language, so the switch
        // labels match.
        String sub = args[1].toLowerCase(Locale.ROOT);

        ItemStack item = player.getInventory().getItemInMainHand();
        if (item.getType().isAir()) {
            player.sendMessage("§cHold an item first.");
            return true;
        }

        switch (sub) {
            case "info": {
                player.sendMessage("§bDamage Editor Info");
                player.sendMessage("§7Item: §f" + item.getType().name());
                player.sendMessage("§7Attack Damage: §f" + fmt(damageManager.getAttackDamage(item)));
                player.sendMessage("§7Attack Speed: §f" + fmt(damageManager.getAttackSpeed(item)));
                player.sendMessage("§7Source: §f" + damageManager.getSource(item));
                return true;
            }

            case "set":
            case "add":
            case "multiply": {
                if (args.length < 3) {
                    // The placeholder word in the usage follows the subcommand: "factor" for
                    // multiply, "amount" for set and add.
                    player.sendMessage("§cUsage: /bd damage " + sub + " <" + (sub.equals("multiply") ? "factor" : "amount") + ">");
                    return true;
                }
                Double value = parseNumber(player, args[2]);
                if (value == null) return true;

                double current = damageManager.getAttackDamage(item);
                // Example with current damage 6: add 2 gives 8, add -2 gives 4, multiply 1.5 gives
                // 9, set 10 gives 10.
                double target = switch (sub) {
                    case "add" -> current + value;
                    case "multiply" -> current * value;
                    default -> value; // set
                };

                // The range is checked on the result rather than the input, so add and multiply
                // cannot push damage below 0 or past MAX_DAMAGE.
                if (target < 0 || target > DamageManager.MAX_DAMAGE) {
                    player.sendMessage("§cAttack damage must be between 0 and " + fmt(DamageManager.MAX_DAMAGE) + ". Result would be " + fmt(target) + ".");
                    return true;
                }

                damageManager.setDamage(item, target);
                player.sendMessage("§aAttack damage changed: §f" + fmt(current) + " §7-> §f" + fmt(target));
                return true;
            }

            case "speed": {
                if (args.length < 3) {
                    player.sendMessage("§cUsage: /bd damage speed <value>");
                    player.sendMessage("§7Examples: sword 1.6, axe 1.0, fist 4.0");
                    return true;
                }
                Double value = parseNumber(player, args[2]);
                if (value == null) return true;
                // Speed is only ever set directly, so the input itself is the value range-checked.
                if (value < 0 || value > DamageManager.MAX_SPEED) {
                    player.sendMessage("§cAttack speed must be between 0 and " + fmt(DamageManager.MAX_SPEED) + ".");
                    return true;
                }

                // The old speed is read before setSpeed so the message can show both values.
                double current = damageManager.getAttackSpeed(item);
                damageManager.setSpeed(item, value);
                player.sendMessage("§aAttack speed changed: §f" + fmt(current) + " §7-> §f" + fmt(value));
                return true;
            }

            case "reset": {
                // reset returns false for items the editor never changed, and nothing further
                // happens to them.
                if (!damageManager.reset(item)) {
                    player.sendMessage("§cThis item has not been changed by the damage editor.");
                    return true;
                }
                // sync runs after reset and before the values are read back, so the message shows
                // what the item holds once sync has run.
                damageManager.sync(item);
                player.sendMessage("§aDamage reset. Attack Damage is now §f" + fmt(damageManager.getAttackDamage(item))
                        + "§a, Attack Speed §f" + fmt(damageManager.getAttackSpeed(item)) + "§a.");
                return true;
            }

            case "setdefault": {
                if (args.length < 3) {
                    player.sendMessage("§cUsage: /bd damage setdefault <damage> [speed]");
                    return true;
                }
                Double damage = parseNumber(player, args[2]);
                if (damage == null) return true;

                // speed stays null when omitted and is passed to saveDefault as null.
                Double speed = null;
                if (args.length >= 4) {
                    speed = parseNumber(player, args[3]);
                    if (speed == null) return true;
                }

                // Both values are range-checked before anything is saved, so a bad speed also
                // blocks saving the damage.
                if (damage < 0 || damage > DamageManager.MAX_DAMAGE
                        || (speed != null && (speed < 0 || speed > DamageManager.MAX_SPEED))) {
                    player.sendMessage("§cDamage must be 0-" + fmt(DamageManager.MAX_DAMAGE)
                            + " and speed 0-" + fmt(DamageManager.MAX_SPEED) + ".");
                    return true;
                }

                // saveDefault returns the config path it wrote, which is echoed back to the
                // player.
                String path = damageManager.saveDefault(item, damage, speed);

                // Push the new default out to items held by online players and count
                // how many changed.
                int updated = 0;
                // Walks every slot of each online player's inventory; getContents holds null for
                // empty slots, which are skipped, and each sync that returns true counts as one
                // updated item. Offline players are not visited by this loop.
                for (Player online : Bukkit.getOnlinePlayers()) {
                    for (ItemStack stack : online.getInventory().getContents()) {
                        if (stack != null && damageManager.sync(stack)) updated++;
                    }
                }

                player.sendMessage("§aSaved default damage §f" + fmt(damage)
                        + (speed != null ? " §aand speed §f" + fmt(speed) : "") + " §ato §f" + path);
                player.sendMessage("§7Updated §f" + updated + " §7item(s) held by online players."
                        + " Manually edited items were left alone.");
                return true;
            }

            case "cleardefault": {
                // A null path means no default existed for this item type, and nothing is
                // re-synced.
                String path = damageManager.clearDefault(item);
                if (path == null) {
                    player.sendMessage("§cNo saved default damage for this item type.");
                    return true;
                }
                // Re-sync online players so the change shows right away.
                for (Player online : Bukkit.getOnlinePlayers()) {
                    // Here syncInventory is used rather than per-stack sync, so no count is kept.
                    damageListener.syncInventory(online);
                }
                player.sendMessage("§aRemoved default damage from §f" + path + "§a.");
                return true;
            }

            default:
                sendDamageHelp(player);
                return true;
        }
    }

    /**
     * Lists every damage subcommand whether or not the editor is enabled.
     */
    private void sendDamageHelp(CommandSender sender) {
        sender.sendMessage("§bBotchedDurability Damage Editor");
        sender.sendMessage("§7/bd damage info §8- §7Show held item's damage and speed");
        sender.sendMessage("§7/bd damage set <amount> §8- §7Set attack damage");
        sender.sendMessage("§7/bd damage add <amount> §8- §7Add (or subtract) damage");
        sender.sendMessage("§7/bd damage multiply <factor> §8- §7Multiply damage");
        sender.sendMessage("§7/bd damage speed <value> §8- §7Set attack speed");
        sender.sendMessage("§7/bd damage reset §8- §7Restore original stats");
        sender.sendMessage("§7/bd damage setdefault <damage> [speed] §8- §7Save for every item of this type");
        sender.sendMessage("§7/bd damage cleardefault §8- §7Remove saved default");
    }

    /** Adds the item to the player's inventory and drops whatever doesn't fit at their feet. */
    private static void giveOrDrop(Player player, ItemStack item) {
        // addItem returns a map of the stacks that did not fit; each is dropped at the player's
        // location, so an empty map means everything fit.
        for (ItemStack over : player.getInventory().addItem(item).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), over);
        }
    }

    private Double parseNumber(CommandSender sender, String raw) {
        try {
            double value = Double.parseDouble(raw);
            // Double.parseDouble accepts "NaN" and "Infinity"; NaN would pass every later range
            // check because comparisons with NaN are false, so both are rejected here, and
            // throwing into the same catch gives them the same error message.
            if (Double.isNaN(value) || Double.isInfinite(value)) throw new NumberFormatException();
            return value;
        } catch (NumberFormatException e) {
            sender.sendMessage("§c'" + raw + "' is not a valid number.");
            // Returning null rather than a sentinel number lets callers tell failure apart from
            // any valid value, including 0 or -1.
            return null;
        }
    }

    /** Formats with at most two decimals and no trailing zeros, so 6.0 displays as 6. */
    private static String fmt(double value) {
        // Whole numbers skip formatting, so 6.0 becomes "6". Otherwise %.2f rounds to two places
        // with a dot (Locale.ROOT), then trailing zeros and a trailing dot are stripped: 2.5 gives
        // "2.50" then "2.5", and 2.999 gives "3.00", then "3.", then "3".
        if (value == Math.rint(value)) return String.valueOf((long) value);
        return String.format(Locale.ROOT, "%.2f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                      @NotNull String alias, @NotNull String[] args) {
        List<String> options = new ArrayList<>();

        // Permission filters only the first level and the damage subcommand list; deeper
        // suggestions for admin commands such as give and unregister are offered to anyone who
        // types them.
        boolean admin = sender.hasPermission("botcheddurability.admin");
        boolean damage = admin || sender.hasPermission("botcheddurability.damage");

        if (args.length == 1) {
            // First-level commands, only the ones the sender can actually use.
            options.addAll(List.of("info", "repair", "repairall", "buybook"));
            if (damage) options.add("damage");
            if (admin) {
                options.addAll(List.of("register", "give", "list", "unregister", "enchant", "givebook", "reload"));
            }
        } else if (args.length == 2) {
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "damage":
                    if (damage) {
                        options.addAll(List.of("info", "set", "add", "multiply", "speed", "reset", "setdefault", "cleardefault"));
                    }
                    break;
                case "give":
                case "enchant":
                case "givebook":
                case "buybook":
                    // give shares its case with the book commands, so this inner test picks online
                    // player names for give and the two enchant names for the rest.
                    if (args[0].equalsIgnoreCase("give")) {
                        Bukkit.getOnlinePlayers().forEach(p -> options.add(p.getName()));
                    } else {
                        options.addAll(List.of("reinforced", "fortified"));
                    }
                    break;
                case "unregister":
                    options.addAll(customItemManager.getRegisteredItems());
                    break;
            }
        } else if (args.length == 3) {
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "give":
                    options.addAll(customItemManager.getRegisteredItems());
                    break;
                case "enchant":
                case "givebook":
                case "buybook":
                    // Levels 1 to 5 match the range /bd enchant enforces.
                    options.addAll(List.of("1", "2", "3", "4", "5"));
                    break;
                case "damage": {
                    String sub = args[1].toLowerCase(Locale.ROOT);
                    // The suggested speeds match the examples in the speed usage message: sword
                    // 1.6, axe 1.0, fist 4.0.
                    if (sub.equals("speed")) options.addAll(List.of("1.6", "1.0", "4.0"));
                    else if (sub.equals("set") || sub.equals("add") || sub.equals("setdefault")) options.addAll(List.of("5", "10", "20"));
                    else if (sub.equals("multiply")) options.addAll(List.of("1.5", "2", "0.5"));
                    break;
                }
            }
        }

        // Filtering is a case-insensitive prefix match on the last argument; an empty last
        // argument, as right after a space, keeps every option. For example, "re" leaves repair,
        // repairall, register and reload for an admin.
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        options.removeIf(option -> !option.toLowerCase(Locale.ROOT).startsWith(last));
        return options;
    }
}
