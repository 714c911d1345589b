package com.ixvenix.botcheddurability.lib.common.money;

import java.math.BigDecimal;
import java.util.Optional;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * The Vault fallback: works against any economy plugin that plugged into Vault.
 * Vault has one implicit currency with id "", so explicit currency ids are not known to it.
 */
final class VaultBackend implements Backend {

    private final Economy eco;

    private VaultBackend(Economy eco) {
        this.eco = eco;
    }

    /* the registered Vault economy, or null when there is no enabled provider */
    static Backend find() {
        RegisteredServiceProvider<Economy> rsp =
                Bukkit.getServicesManager().getRegistration(Economy.class);
        // A registered provider that is disabled counts as no economy.
        if (rsp != null && rsp.getProvider() != null && rsp.getProvider().isEnabled()) {
            return new VaultBackend(rsp.getProvider());
        }
        return null;
    }

    String name() {
        return eco.getName();
    }

    @Override
    public Money.Source source() {
        return Money.Source.VAULT;
    }

    /* Vault has a single currency, so explicit currency ids are not routable through it */
    @Override
    public String defaultCurrency() {
        return "";
    }

    @Override
    public Optional<String> currency(String wanted) {
        // Only the blank request resolves. Any named currency is unknown here, and Money then
        // falls back to "".
        return wanted == null || wanted.isBlank() ? Optional.of("") : Optional.empty();
    }

    private static OfflinePlayer player(UUID id) {
        return Bukkit.getOfflinePlayer(id);
    }

    @Override
    public BigDecimal balance(UUID player, String currency) {
        double v = eco.getBalance(player(player));
        // A NaN or infinite balance from the provider reads as zero.
        return Double.isFinite(v) ? BigDecimal.valueOf(v) : BigDecimal.ZERO;
    }

    @Override
    public MoneyResult withdraw(UUID id, String currency, BigDecimal amount, String reason) {
        OfflinePlayer p = player(id);
        // The provider works in doubles, so precision beyond what a double holds is lost here.
        double amt = amount.doubleValue();
        // The account is created before the has() check, so a first-time player fails with
        // NOT_ENOUGH rather than a missing-account error.
        if (!eco.hasAccount(p)) eco.createPlayerAccount(p);
        if (!eco.has(p, amt)) return MoneyResult.of(MoneyResult.Status.NOT_ENOUGH);
        /* Vault reports success as a flag, re-check the balance for underflow */
        double before = eco.getBalance(p);
        EconomyResponse r = eco.withdrawPlayer(p, amt);
        if (r == null || !r.transactionSuccess()) {
            return MoneyResult.refused(r == null ? "no response" : r.errorMessage);
        }
        // A withdrawal that drove a non-negative balance below zero is paid back with the same
        // double amount and reported as NOT_ENOUGH. An account that was already negative
        // beforehand is left as is.
        if (eco.getBalance(p) < 0.0 && before >= 0.0) {
            eco.depositPlayer(p, amt);
            return MoneyResult.of(MoneyResult.Status.NOT_ENOUGH);
        }
        return MoneyResult.of(MoneyResult.Status.OK);
    }

    @Override
    public MoneyResult deposit(UUID id, String currency, BigDecimal amount, String reason) {
        OfflinePlayer p = player(id);
        if (!eco.hasAccount(p)) eco.createPlayerAccount(p);
        // No pre-check is needed for deposits. Success is whatever the provider's flag says.
        EconomyResponse r = eco.depositPlayer(p, amount.doubleValue());
        return r != null && r.transactionSuccess()
                ? MoneyResult.of(MoneyResult.Status.OK)
                : MoneyResult.refused(r == null ? "no response" : r.errorMessage);
    }

    @Override
    public String format(String currency, BigDecimal amount) {
        // The currency id is ignored because Vault formats its single currency.
        return eco.format(amount.doubleValue());
    }

    // shared accounts and set/transfer are unsupported, defaults return NO_ECONOMY/false
}
