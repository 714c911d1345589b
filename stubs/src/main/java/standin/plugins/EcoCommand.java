// Stand-in for an economy plugin's admin command: eco give|take|balance <player> [amount]
// [currency]. take refuses, and returns false, when the balance is short.
package standin.plugins;

import java.math.BigDecimal;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;

/**
 * Registers one eco command for the owner plugin. It parses give, take or balance with an optional
 * currency, passes the work to the given Wallets, and replies with the balance afterwards; any
 * other subcommand with a numeric amount is refused.
 */
final class EcoCommand {

    /** What one economy does for the command: amounts in its own units, currency null for its default. */
    interface Wallets {
        boolean give(OfflinePlayer player, BigDecimal amount, String currency);

        boolean take(OfflinePlayer player, BigDecimal amount, String currency);

        String balance(OfflinePlayer player, String currency);
    }

    private EcoCommand() {}

    static void register(JavaPlugin owner, Wallets wallets) {
        PluginCommand eco = new PluginCommand("eco", List.of(), "", owner);
        eco.setExecutor((sender, command, label, args) -> {
            if (args.length < 2 || (!args[0].equalsIgnoreCase("balance") && args.length < 3)) {
                sender.sendMessage("Usage: eco give|take|balance <player> [amount] [currency]");
                return false;
            }
            OfflinePlayer player = ((StandInServer) Bukkit.getServer()).player(args[1]);
            String currency = args.length > (args[0].equalsIgnoreCase("balance") ? 2 : 3)
                    ? args[args[0].equalsIgnoreCase("balance") ? 2 : 3] : null;
            if (args[0].equalsIgnoreCase("balance")) {
                sender.sendMessage(player.getName() + " has " + wallets.balance(player, currency) + ".");
                return true;
            }
            BigDecimal amount;
            try {
                amount = new BigDecimal(args[2]);
            } catch (NumberFormatException e) {
                sender.sendMessage("'" + args[2] + "' is not an amount.");
                return false;
            }
            boolean ok = switch (args[0].toLowerCase(java.util.Locale.ROOT)) {
                case "give" -> wallets.give(player, amount, currency);
                case "take" -> wallets.take(player, amount, currency);
                default -> false;
            };
            sender.sendMessage((ok ? "Done" : "Refused") + ": " + player.getName() + " has "
                    + wallets.balance(player, currency) + ".");
            return ok;
        });
        owner.getServer().getCommandMap().register(eco);
    }
}
