package com.ixvenix.botcheddurability.repair;

import com.ixvenix.botcheddurability.lib.common.money.Money;

import java.math.BigDecimal;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Prices repairs and books on whatever economy the server runs.
 *
 * <p>{@code repair.money.currency} picks where money comes from:<ul>
 * <li>{@code auto} (default), {@code botched...} or {@code vault} - an available economy; without one, items are taken instead.</li>
 * <li>{@code command} - dispatch {@code take-command} (placeholders {@code %player%}, {@code %cost%}, {@code %currency%})
 *     if it names a known command. No balance can be checked first, so the command alone decides if a player pays.</li>
 * <li>anything else - take {@code repair.money.item}.</li></ul>
 *
 * <p>{@code money-multiplier} scales the config's cost in the money modes and is ignored in item mode.
 */
public class RepairManager {

    public enum Mode { BOTCHED, COMMAND, ITEM }

    private final JavaPlugin plugin;
    private final Money money;

    private double multiplier = 10.0;
    private Material item = Material.EMERALD;
    private boolean wantMoney;
    private Mode fallback = Mode.ITEM;
    private String currency = "";

    public RepairManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.money = new Money(plugin);
        load();
    }

    /** Call after a config reload. */
    public void load() {
        String type = plugin.getConfig().getString("repair.money.currency", "auto").toLowerCase(Locale.ROOT);
        double m = plugin.getConfig().getDouble("repair.money.money-multiplier", 10.0);
        // Keeps the multiplier finite and positive, capped at one million. For example, 0 becomes
        // 10 and 2,000,000 becomes 1,000,000.
        multiplier = Double.isFinite(m) && m > 0 ? Math.min(m, 1_000_000) : 10.0; // 0 and NaN would silently zero (or poison) every repair
        Material mat = Material.matchMaterial(
                plugin.getConfig().getString("repair.money.item", "EMERALD"));
        // An unknown name, or a material that can't exist as an item, falls back to emeralds.
        item = mat != null && mat.isItem() ? mat : Material.EMERALD;
        currency = plugin.getConfig().getString("repair.money.botchedeconomy-currency", "");
        money.useVault(plugin.getConfig().getBoolean("repair.money.use-vault", true));

        // `command` earns its slot only when take-command names something the server knows.
        wantMoney = type.equals("auto") || type.startsWith("botched") || type.equals("vault");
        // The command is checked only when load runs, so one registered afterwards isn't seen
        // until the next load.
        if (type.equals("command") && takeCommandExists()) {
            fallback = Mode.COMMAND;
            plugin.getLogger().warning("repair.money.currency is 'command': balances can't be checked first, so the take-command alone decides if a player can pay. If that command doesn't refuse players without enough money, they get free repairs and books. Use auto with an economy plugin to avoid this.");
        } else {
            if (type.equals("command")) plugin.getLogger().warning("repair.money.currency is command, but take-command isn't a known command. Using " + itemName(2) + " instead.");
            fallback = Mode.ITEM;
        }
        // "auto" falls back to items without a warning.
        if (wantMoney && !money.available() && !type.equals("auto")) {
            plugin.getLogger().warning("repair.money.currency is " + type + ", but no economy is installed. Using " + itemName(2) + " until one is.");
        }

        plugin.getLogger().info("Repair and book currency: " + (switch (mode()) {
            case BOTCHED -> money.source() + " money (x" + trim(multiplier) + ")";
            case COMMAND -> "take-command (" + plugin.getConfig().getString("repair.money.take-command", "") + ")";
            case ITEM -> itemName(2) + " (item)";
        }));
    }

    /** Whether `take-command` names a command the server knows. */
    private boolean takeCommandExists() {
        String cmd = plugin.getConfig().getString("repair.money.take-command", "");
        if (cmd == null || cmd.isBlank()) return false;
        // Only the first word is looked up: "/eco take %player% %cost%" checks "eco".
        String name = cmd.trim().split("\\s+")[0];
        if (name.startsWith("/")) name = name.substring(1);
        try {
            return Bukkit.getCommandMap().getCommand(name.toLowerCase(Locale.ROOT)) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Evaluated on every call, so the mode follows whether an economy is available right now, not
     * just at load.
     */
    public Mode mode() { return wantMoney && money.available() ? Mode.BOTCHED : fallback; }
    public boolean isMoneyRepairEnabled() { return plugin.getConfig().getBoolean("repair.money.enabled", true); }
    /**
     * A negative configured cost becomes 0, which every mode treats as free.
     */
    public int getRepairCost() { return Math.max(0, plugin.getConfig().getInt("repair.money.cost", 0)); }

    // Item mode takes the configured number of items as-is; the money modes scale it by the multiplier.
    private double amount(int price) {
        // For a price of 5 with multiplier 10, the money modes ask for 50 and item mode asks for 5
        // items.
        return mode() == Mode.ITEM ? price : price * multiplier;
    }

    public String format(int price) {
        price = Math.max(0, price);
        return switch (mode()) {
            case BOTCHED -> money.format(currency, BigDecimal.valueOf(amount(price)));
            case COMMAND -> trim(amount(price)) + " " + plugin.getConfig().getString("repair.money.currency-name", "Coins");
            // Singular only for exactly 1: "1 Emerald", "3 Emeralds".
            default -> price + " " + itemName(price);
        };
    }

    private String itemName(int n) {
        String one = plugin.getConfig().getString("repair.money.item-name", "Emerald");
        String many = plugin.getConfig().getString("repair.money.item-name-plural", one + "s");
        return n == 1 ? one : many;
    }

    public String getCurrencyName() {
        return switch (mode()) {
            case BOTCHED -> currency.isBlank() ? money.defaultCurrency() : currency;
            case COMMAND -> plugin.getConfig().getString("repair.money.currency-name", "Coins");
            case ITEM -> itemName(2);
        };
    }

    public boolean hasEnoughMoney(Player player, int price) {
        // Non-positive prices are free in every mode.
        if (price <= 0) return true;
        return switch (mode()) {
            case BOTCHED -> money.has(player.getUniqueId(), currency, BigDecimal.valueOf(amount(price)));
            case COMMAND -> true; // dispatched as-is; there's no read-only way to ask the economy
            // Only main storage slots are counted; armor slots aren't.
            case ITEM -> countItems(player) >= price;
        };
    }

    public boolean chargePlayer(Player player, int price) {
        if (price <= 0) return true;
        switch (mode()) {
            case BOTCHED:
                return money.withdraw(player.getUniqueId(), currency, BigDecimal.valueOf(amount(price)), "repair").ok();
            case COMMAND:
                String cmd = plugin.getConfig().getString("repair.money.take-command", "");
                if (cmd == null || cmd.isBlank()) return false;
                cmd = cmd.trim();
                // dispatchCommand takes the command without its leading slash.
                if (cmd.startsWith("/")) cmd = cmd.substring(1);
                cmd = cmd.replace("%player%", player.getName())
                        .replace("%cost%", trim(amount(price)))
                        .replace("%currency%", getCurrencyName());
                // The command's result says nothing about funds; a command that silently refuses is taken as success.
                return Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
            case ITEM:
            default:
                return takeItems(player, price);
        }
    }

    private int countItems(Player player) {
        int total = 0;
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (isCurrency(stack)) total += stack.getAmount();
        }
        return total;
    }

    private boolean takeItems(Player player, int price) {
        // Checked up front so that nothing is taken unless the whole price is there.
        if (countItems(player) < price) return false;
        int left = price;
        ItemStack[] contents = player.getInventory().getStorageContents();
        // Takes from the earliest slots first. A price of 10 with stacks of 4 and 64 empties the
        // first stack and leaves 58 in the second.
        for (int i = 0; i < contents.length && left > 0; i++) {
            ItemStack stack = contents[i];
            if (!isCurrency(stack)) continue;
            int use = Math.min(left, stack.getAmount());
            stack.setAmount(stack.getAmount() - use);
            left -= use;
            // Emptied slots are cleared rather than left as zero-amount stacks.
            contents[i] = stack.getAmount() <= 0 ? null : stack;
        }
        // All storage slots are written back in one call after the loop.
        player.getInventory().setStorageContents(contents);
        return true;
    }

    private boolean isCurrency(ItemStack stack) {
        return stack != null && stack.getType() == item
                // Only plain currency counts - a named or metatagged stack of the same material isn't spendable.
                && (!stack.hasItemMeta()
                || (!stack.getItemMeta().hasDisplayName() && stack.getItemMeta().getPersistentDataContainer().isEmpty()));
    }

    public String getNoMoneyMessage(int price, String ignored) {
        return message("repair.money.no-money-message", "&cYou need %cost% to repair this item.", price);
    }

    public String getRepairedMessage(int price, String ignored) {
        return message("repair.money.repaired-message", "&aItem repaired for %cost%.", price);
    }

    private String message(String path, String def, int price) {
        String raw = plugin.getConfig().getString(path, def);
        // format already includes the unit, so %currency% is dropped; " %currency%" is removed
        // first so no double space remains. "for %cost% %currency%." becomes "for 5 Emeralds."
        String text = raw.replace("%cost%", format(price)).replace(" %currency%", "").replace("%currency%", "");
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    static String trim(double v) {
        // Whole values print without decimals, others with two: 50.0 gives "50", 49.999 gives
        // "50", and 12.5 gives "12.50".
        return Math.abs(v - Math.rint(v)) < 0.005 ? String.valueOf((long) Math.rint(v)) : String.format(Locale.ROOT, "%.2f", v);
    }
}
