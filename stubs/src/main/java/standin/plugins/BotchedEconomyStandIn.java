// Stand-in for the BotchedEconomy plugin: an in-memory BotchedEconomyAPI (accounts, several
// currencies with coins the default), registered as a service, and the eco command.
package standin.plugins;

import com.ixvenix.economy.api.BotchedEconomyAPI;
import com.ixvenix.economy.api.Currency;
import com.ixvenix.economy.api.TransactionResult;
import com.ixvenix.economy.api.TransactionResult.Status;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps balances per player UUID and currency in memory, registers itself as the API service on
 * enable and backs the eco command with it. Deposit and set add an unseen currency to the known
 * set, while withdraw refuses a currency it has not seen. Transfer checks that the receiving
 * account exists, then withdraws before it deposits.
 */
public final class BotchedEconomyStandIn extends JavaPlugin implements BotchedEconomyAPI {
    private final Map<UUID, Map<String, BigDecimal>> accounts = new HashMap<>();
    private final Set<String> currencies = new LinkedHashSet<>(Set.of("coins"));

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(BotchedEconomyAPI.class, this, this, ServicePriority.Normal);
        EcoCommand.register(this, new EcoCommand.Wallets() {
            @Override
            public boolean give(OfflinePlayer p, BigDecimal amount, String currency) {
                createAccount(p.getUniqueId(), p.getName());
                return deposit(p.getUniqueId(), id(currency), amount, "eco give").status() == Status.SUCCESS;
            }

            @Override
            public boolean take(OfflinePlayer p, BigDecimal amount, String currency) {
                return withdraw(p.getUniqueId(), id(currency), amount, "eco take").status() == Status.SUCCESS;
            }

            @Override
            public String balance(OfflinePlayer p, String currency) {
                return format(id(currency), BotchedEconomyStandIn.this.balance(p.getUniqueId(), id(currency)));
            }
        });
    }

    private static String id(String currency) { return currency == null ? "coins" : currency; }

    @Override
    public Currency defaultCurrency() { return new Currency("coins"); }

    @Override
    public Optional<Currency> currency(String id) {
        return currencies.contains(id) ? Optional.of(new Currency(id)) : Optional.empty();
    }

    @Override
    public boolean hasAccount(UUID player) { return accounts.containsKey(player); }

    @Override
    public boolean createAccount(UUID player, String name) {
        return accounts.putIfAbsent(player, new HashMap<>()) == null;
    }

    @Override
    public BigDecimal balance(UUID player, String currency) {
        return accounts.getOrDefault(player, Map.of()).getOrDefault(currency, BigDecimal.ZERO);
    }

    /** Why a call on this account, currency and amount cannot go ahead, or null. */
    private Status refuse(UUID player, String currency, BigDecimal amount, boolean zeroOk) {
        if (amount == null || amount.signum() < 0 || (!zeroOk && amount.signum() == 0)) return Status.INVALID_AMOUNT;
        if (!accounts.containsKey(player)) return Status.NO_ACCOUNT;
        return null;
    }

    @Override
    public TransactionResult withdraw(UUID player, String currency, BigDecimal amount, String reason) {
        Status no = refuse(player, currency, amount, false);
        if (no == null && !currencies.contains(currency)) no = Status.UNKNOWN_CURRENCY;
        if (no == null && balance(player, currency).compareTo(amount) < 0) no = Status.INSUFFICIENT_FUNDS;
        if (no != null) return new TransactionResult(no);
        accounts.get(player).put(currency, balance(player, currency).subtract(amount));
        return new TransactionResult(Status.SUCCESS);
    }

    @Override
    public TransactionResult deposit(UUID player, String currency, BigDecimal amount, String reason) {
        Status no = refuse(player, currency, amount, false);
        if (no != null) return new TransactionResult(no);
        currencies.add(currency);
        accounts.get(player).put(currency, balance(player, currency).add(amount));
        return new TransactionResult(Status.SUCCESS);
    }

    @Override
    public TransactionResult set(UUID player, String currency, BigDecimal amount, String reason) {
        Status no = refuse(player, currency, amount, true);
        if (no != null) return new TransactionResult(no);
        currencies.add(currency);
        accounts.get(player).put(currency, amount);
        return new TransactionResult(Status.SUCCESS);
    }

    @Override
    public TransactionResult transfer(UUID from, UUID to, String currency, BigDecimal amount, String reason) {
        if (!accounts.containsKey(to)) return new TransactionResult(Status.NO_ACCOUNT);
        TransactionResult taken = withdraw(from, currency, amount, reason);
        return taken.status() == Status.SUCCESS ? deposit(to, currency, amount, reason) : taken;
    }

    @Override
    public String format(String currency, BigDecimal amount) {
        return amount.stripTrailingZeros().toPlainString() + " " + currency;
    }
}
