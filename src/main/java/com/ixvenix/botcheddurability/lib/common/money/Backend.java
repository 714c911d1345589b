package com.ixvenix.botcheddurability.lib.common.money;

import java.math.BigDecimal;
import java.util.Optional;
import java.util.UUID;

/**
 * What a money provider must do. Two exist: BotchedEconomy and Vault.
 *
 * Any of these calls may throw; {@link Money} guards every call and treats a throwable
 * as a failure.
 */
interface Backend {

    /**
     * Money compares this between calls to log only when the provider changes.
     */
    Money.Source source();

    /** Id of this provider's default currency, or "" when it only knows one. */
    String defaultCurrency();

    /** Id for a wanted currency; null or blank gives the provider's default. Empty if not known. */
    Optional<String> currency(String wanted);

    BigDecimal balance(UUID player, String currency);

    MoneyResult withdraw(UUID player, String currency, BigDecimal amount, String reason);

    MoneyResult deposit(UUID player, String currency, BigDecimal amount, String reason);

    /**
     * Display text only. Money falls back to the plain number when this throws or returns null.
     */
    String format(String currency, BigDecimal amount);

    /* whether this provider supports account creation, set and transfer */
    default boolean sharedAccounts() { return false; }

    /* make sure a wallet exists for a player */
    default boolean ensureAccount(UUID id, String name) { return false; }

    /* set an absolute balance */
    default MoneyResult set(UUID id, String currency, BigDecimal amount, String reason) {
        // A provider without shared accounts answers as if there were no economy. Money checks
        // sharedAccounts() before it gets here.
        return MoneyResult.of(MoneyResult.Status.NO_ECONOMY);
    }

    /* debit one account and credit another */
    default MoneyResult transfer(UUID from, UUID to, String currency,
                                 BigDecimal amount, String reason) {
        return MoneyResult.of(MoneyResult.Status.NO_ECONOMY);
    }
}
