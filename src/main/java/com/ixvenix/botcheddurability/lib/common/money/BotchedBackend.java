/*
 * Adapts the BotchedEconomy API to the Backend contract that Money calls: currency ids are
 * lowercased before lookup, amounts pass through as BigDecimal, and each transaction status is
 * turned into a MoneyResult by map. Before a withdraw, deposit or transfer, ensurePlayer creates a
 * missing wallet for the paying or paid player, but only when the server knows that player and has
 * a name for them. Account creation, absolute set and transfer are supported, so sharedAccounts
 * reports true.
 */
package com.ixvenix.botcheddurability.lib.common.money;

import com.ixvenix.economy.api.BotchedEconomyAPI;
import com.ixvenix.economy.api.Currency;
import com.ixvenix.economy.api.TransactionResult;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * Wraps the BotchedEconomy service. This is the preferred backend:
 * it holds many currencies and works with BigDecimal amounts.
 */
final class BotchedBackend implements Backend {

    private final BotchedEconomyAPI api;

    private BotchedBackend(BotchedEconomyAPI api) {
        this.api = api;
    }

    /* the BotchedEconomy backend, or null when the service isn't there */
    static Backend find() {
        // Gives null instead of throwing when the service is absent, which lets Money go on to try
        // Vault.
        return BotchedEconomyAPI.find().<Backend>map(BotchedBackend::new).orElse(null);
    }

    @Override
    public Money.Source source() {
        return Money.Source.BOTCHED_ECONOMY;
    }

    @Override
    public String defaultCurrency() {
        Currency c = api.defaultCurrency();
        // A provider with no default currency yields "", the same id Vault uses for its single
        // currency.
        return c == null ? "" : c.id();
    }

    @Override
    public Optional<String> currency(String wanted) {
        // Null or blank resolves to the default id, which is present even when that id is "".
        if (wanted == null || wanted.isBlank()) return Optional.of(defaultCurrency());
        return api.currency(wanted.toLowerCase(Locale.ROOT)).map(Currency::id);
    }

    @Override
    public BigDecimal balance(UUID player, String currency) {
        return api.balance(player, currency);
    }

    /* create a wallet for a known player before money is moved */
    private void ensurePlayer(UUID id) {
        if (api.hasAccount(id)) return;
        OfflinePlayer p = Bukkit.getOfflinePlayer(id);
        // UUIDs the server has never seen get no wallet, leaving the api call that follows to
        // decide the outcome.
        if (!p.isOnline() && !p.hasPlayedBefore()) return;
        String name = p.getName();
        if (name == null || name.isBlank()) return;
        api.createAccount(id, name);
    }

    @Override
    public MoneyResult withdraw(UUID player, String currency, BigDecimal amount, String reason) {
        ensurePlayer(player);
        return map(api.withdraw(player, currency, amount, reason));
    }

    @Override
    public MoneyResult deposit(UUID player, String currency, BigDecimal amount, String reason) {
        ensurePlayer(player);
        return map(api.deposit(player, currency, amount, reason));
    }

    @Override
    public String format(String currency, BigDecimal amount) {
        return api.format(currency, amount);
    }

    @Override
    public boolean sharedAccounts() {
        return true;
    }

    @Override
    public boolean ensureAccount(UUID id, String name) {
        // Creation is attempted even when the account exists; the result is whether one exists
        // afterwards.
        api.createAccount(id, name);
        return api.hasAccount(id);
    }

    @Override
    public MoneyResult set(UUID id, String currency, BigDecimal amount, String reason) {
        return map(api.set(id, currency, amount, reason));
    }

    @Override
    public MoneyResult transfer(UUID from, UUID to, String currency,
                                BigDecimal amount, String reason) {
        // Only the sender's wallet is created here; the receiver is passed on as is.
        ensurePlayer(from);
        return map(api.transfer(from, to, currency, amount, reason));
    }

    /* turn the api's status into a MoneyResult */
    private static MoneyResult map(TransactionResult r) {
        return switch (r.status()) {
            case SUCCESS -> MoneyResult.of(MoneyResult.Status.OK);
            case INSUFFICIENT_FUNDS -> MoneyResult.of(MoneyResult.Status.NOT_ENOUGH);
            case INVALID_AMOUNT -> MoneyResult.of(MoneyResult.Status.INVALID_AMOUNT);
            // Any other status becomes REFUSED with the status name as its message.
            default -> MoneyResult.refused(r.status().name());
        };
    }
}
