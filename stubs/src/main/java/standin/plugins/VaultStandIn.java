// Stand-in for Vault with an economy plugged into it: an in-memory Economy registered as Vault's
// Economy service, and the eco command.
package standin.plugins;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps balances per UUID as doubles in memory, registers them as the Economy service on enable
 * and wires the eco command to them, ignoring any currency argument. Deposit needs no account,
 * while withdraw refuses a negative amount or a short balance.
 */
public final class VaultStandIn extends JavaPlugin {
    private final Economy economy = new Memory();

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Economy.class, economy, this, ServicePriority.Normal);
        EcoCommand.register(this, new EcoCommand.Wallets() {
            @Override
            public boolean give(OfflinePlayer p, BigDecimal amount, String currency) {
                return economy.depositPlayer(p, amount.doubleValue()).transactionSuccess();
            }

            @Override
            public boolean take(OfflinePlayer p, BigDecimal amount, String currency) {
                return economy.withdrawPlayer(p, amount.doubleValue()).transactionSuccess();
            }

            @Override
            public String balance(OfflinePlayer p, String currency) { return economy.format(economy.getBalance(p)); }
        });
    }

    private final class Memory implements Economy {
        private final Map<UUID, Double> balances = new HashMap<>();

        @Override
        public boolean isEnabled() { return VaultStandIn.this.isEnabled(); }

        @Override
        public String getName() { return "StandInEconomy"; }

        @Override
        public String format(double amount) { return String.format(Locale.ROOT, "$%.2f", amount); }

        @Override
        public boolean hasAccount(OfflinePlayer player) { return balances.containsKey(player.getUniqueId()); }

        @Override
        public boolean createPlayerAccount(OfflinePlayer player) {
            return balances.putIfAbsent(player.getUniqueId(), 0.0) == null;
        }

        @Override
        public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0.0); }

        @Override
        public boolean has(OfflinePlayer player, double amount) { return getBalance(player) >= amount; }

        /** Refused when the amount is negative or more than the balance. */
        @Override
        public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            if (amount < 0) return new EconomyResponse(0, getBalance(player), ResponseType.FAILURE, "Cannot withdraw negative funds");
            if (!has(player, amount)) return new EconomyResponse(0, getBalance(player), ResponseType.FAILURE, "Insufficient funds");
            balances.put(player.getUniqueId(), getBalance(player) - amount);
            return new EconomyResponse(amount, getBalance(player), ResponseType.SUCCESS, null);
        }

        @Override
        public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            if (amount < 0) return new EconomyResponse(0, getBalance(player), ResponseType.FAILURE, "Cannot deposit negative funds");
            balances.put(player.getUniqueId(), getBalance(player) + amount);
            return new EconomyResponse(amount, getBalance(player), ResponseType.SUCCESS, null);
        }
    }
}
