// Stand-in for the BotchedEconomy API: the calls BotchedBackend makes. find() answers with the
// provider that the BotchedEconomy plugin registered as a service, while it is enabled.
package com.ixvenix.economy.api;

import java.math.BigDecimal;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

public interface BotchedEconomyAPI {

    static Optional<BotchedEconomyAPI> find() {
        RegisteredServiceProvider<BotchedEconomyAPI> r = Bukkit.getServicesManager().getRegistration(BotchedEconomyAPI.class);
        return r == null || !r.getPlugin().isEnabled() ? Optional.empty() : Optional.of(r.getProvider());
    }

    Currency defaultCurrency();

    /** The currency of that id, once it exists. */
    Optional<Currency> currency(String id);

    boolean hasAccount(UUID player);

    boolean createAccount(UUID player, String name);

    BigDecimal balance(UUID player, String currency);

    TransactionResult withdraw(UUID player, String currency, BigDecimal amount, String reason);

    TransactionResult deposit(UUID player, String currency, BigDecimal amount, String reason);

    TransactionResult set(UUID player, String currency, BigDecimal amount, String reason);

    TransactionResult transfer(UUID from, UUID to, String currency, BigDecimal amount, String reason);

    String format(String currency, BigDecimal amount);
}
