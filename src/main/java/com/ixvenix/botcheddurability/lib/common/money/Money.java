package com.ixvenix.botcheddurability.lib.common.money;

import java.math.BigDecimal;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * The economy facade.
 *
 * BotchedEconomy holds accounts and several currencies, and Vault is the fallback
 * that other economies plug into. This class works against both.
 *
 *   * The provider is looked up each time it is used rather than once at startup,
 *     so a provider that enables later is still found. BotchedEconomy wins over Vault.
 *   * Money is BigDecimal inside and double only at the edges.
 *   * Every outside call is guarded. When it throws the call counts as a failure
 *     instead of carrying the caller down.
 */
public final class Money {

    /** {@code BOTCHED_ECONOMY} beats {@code VAULT} beats {@code NONE}. */
    public enum Source { BOTCHED_ECONOMY, VAULT, NONE }

    /* a call that can throw, so every one is guarded in exactly one place */
    private interface Call<T> { T get() throws Exception; }

    private final Plugin owner;
    /**
     * Volatile because useVault() may be called from a different thread than the money calls.
     */
    private volatile boolean useVault = true;
    /** The provider found last and the warning logged last, remembered so we only log on change. */
    private volatile Source lastSource;
    private String lastWarning;

    /**
     * @param owner the plugin using this facade, its name prefixes transaction reasons
     *              and its logger reports failures.
     */
    public Money(Plugin owner) {
        this.owner = owner;
    }

    /**
     * Enable or disable Vault as a source. Defaults to on.
     */
    public void useVault(boolean on) {
        this.useVault = on;
    }

    /** The provider, resolved fresh every call so it can be found after it enables. */
    private Backend backend() {
        PluginManager pm = Bukkit.getPluginManager();
        Backend b = null;
        try {
            // The enabled check comes first so the API isn't touched while the plugin is off.
            // Catching Throwable also covers linkage errors when its classes can't be loaded.
            if (pm.isPluginEnabled("BotchedEconomy")) b = BotchedBackend.find();
        } catch (Throwable t) {
            warnOnce("BotchedEconomy is installed but couldn't be reached: " + t);
        }
        // Vault is only asked when BotchedEconomy produced no backend.
        if (b == null && useVault) {
            try {
                if (pm.isPluginEnabled("Vault")) b = VaultBackend.find();
            } catch (Throwable t) {
                warnOnce("Vault is installed but its economy couldn't be reached: " + t);
            }
        }
        /* log the provider when it appears or changes, not on every call */
        Source now = b == null ? Source.NONE : b.source();
        // lastSource starts null, so the first lookup always logs.
        if (now != lastSource) {
            lastSource = now;
            owner.getLogger().info("Money: " + describe(b));
        }
        return b;
    }

    /* log a warning only when it differs from the last one logged */
    private void warnOnce(String msg) {
        // Only the last message is remembered, so two alternating warnings are each logged again
        // every time.
        if (!msg.equals(lastWarning)) {
            lastWarning = msg;
            owner.getLogger().warning(msg);
        }
    }

    /* short description of the live provider for the status line */
    private static String describe(Backend b) {
        if (b == null) return "no economy found, using the item fallback.";
        if (b instanceof VaultBackend v) return "using " + v.name() + " through Vault.";
        return "using BotchedEconomy.";
    }

    /** Which provider the money actually comes from. */
    public Source source() {
        Backend b = backend();
        return b == null ? Source.NONE : b.source();
    }

    public boolean available() {
        return backend() != null;
    }

    /**
     * Whether the provider supports account creation, set and transfer.
     * Only BotchedEconomy does, so callers that need it
     * check this before taking that path.
     */
    public boolean sharedAccounts() {
        Backend b = backend();
        return b != null && b.sharedAccounts();
    }

    /** The default currency id of the live provider, or "" when there is none. */
    public String defaultCurrency() {
        Backend b = backend();
        return b == null ? "" : safe(b::defaultCurrency, "");
    }

    /** The id {@code wanted} resolves to on the live provider, or empty when it doesn't resolve. */
    public Optional<String> currency(String wanted) {
        Backend b = backend();
        return b == null ? Optional.empty() : safe(() -> b.currency(wanted), Optional.empty());
    }

    /** Just the check, for code that only needs to know. */
    public boolean hasCurrency(String id) {
        // Blank is rejected here because currency("") resolves to the default and would report
        // true.
        return id != null && !id.isBlank() && currency(id).isPresent();
    }

    /* the wanted currency, or the provider's default when the wanted one isn't known */
    private String cur(Backend b, String wanted) {
        // An unknown currency id silently maps to the default. On Vault, every named id ends up as
        // "".
        return safe(() -> b.currency(wanted).orElseGet(b::defaultCurrency), "");
    }

    /* --- reading --- */

    public BigDecimal balance(UUID player, String currency) {
        Backend b = backend();
        if (b == null || player == null) return BigDecimal.ZERO;
        // Both a thrown call and a null balance read as zero.
        BigDecimal v = safe(() -> b.balance(player, cur(b, currency)), BigDecimal.ZERO);
        return v == null ? BigDecimal.ZERO : v;
    }

    public boolean has(UUID player, String currency, BigDecimal amount) {
        Optional<BigDecimal> a = Amounts.positive(amount);
        // An amount that doesn't pass Amounts.positive makes this false, whatever the balance.
        return a.isPresent() && balance(player, currency).compareTo(a.get()) >= 0;
    }

    /* --- moving money --- */

    public MoneyResult withdraw(UUID player, String currency, BigDecimal amount, String reason) {
        Optional<BigDecimal> a = Amounts.positive(amount);
        // The amount is checked before the provider lookup, so bad input reports INVALID_AMOUNT
        // even with no economy. A null player also reports INVALID_AMOUNT.
        if (a.isEmpty() || player == null) return MoneyResult.of(MoneyResult.Status.INVALID_AMOUNT);
        Backend b = backend();
        if (b == null) return MoneyResult.of(MoneyResult.Status.NO_ECONOMY);
        // The backend gets the normalized amount, at most 8 decimal places.
        return call(() -> b.withdraw(player, cur(b, currency), a.get(), reason(reason)));
    }

    public MoneyResult withdraw(UUID player, String currency, double amount, String reason) {
        // The double is checked here for NaN and infinity, then checked again as a BigDecimal.
        return Amounts.positive(amount).map(a -> withdraw(player, currency, a, reason))
                .orElse(MoneyResult.of(MoneyResult.Status.INVALID_AMOUNT));
    }

    public MoneyResult deposit(UUID player, String currency, BigDecimal amount, String reason) {
        Optional<BigDecimal> a = Amounts.positive(amount);
        if (a.isEmpty() || player == null) return MoneyResult.of(MoneyResult.Status.INVALID_AMOUNT);
        Backend b = backend();
        if (b == null) return MoneyResult.of(MoneyResult.Status.NO_ECONOMY);
        return call(() -> b.deposit(player, cur(b, currency), a.get(), reason(reason)));
    }

    public MoneyResult deposit(UUID player, String currency, double amount, String reason) {
        return Amounts.positive(amount).map(a -> deposit(player, currency, a, reason))
                .orElse(MoneyResult.of(MoneyResult.Status.INVALID_AMOUNT));
    }

    public String format(String currency, BigDecimal amount) {
        Backend b = backend();
        BigDecimal v = amount == null ? BigDecimal.ZERO : amount;
        // With no provider, 12.50 shows as "12.5".
        if (b == null) return v.stripTrailingZeros().toPlainString();
        return safe(() -> b.format(cur(b, currency), v), v.stripTrailingZeros().toPlainString());
    }

    public String format(String currency, double amount) {
        // NaN or infinite amounts display as 0.
        return format(currency, Double.isFinite(amount) ? BigDecimal.valueOf(amount) : BigDecimal.ZERO);
    }

    /* shared account path */

    /** Make sure {@code id} has a wallet. False when there is no provider or it lacks shared accounts. */
    public boolean ensureAccount(UUID id, String name) {
        Backend b = backend();
        // Boolean.TRUE.equals guards against a null coming back through the fallback path.
        return b != null && b.sharedAccounts()
                && Boolean.TRUE.equals(safe(() -> b.ensureAccount(id, name), false));
    }

    /* anything here needs shared accounts, so a missing/lacking provider is NO_ECONOMY */
    public MoneyResult set(UUID id, String currency, BigDecimal amount, String reason) {
        Backend b = backend();
        if (b == null || !b.sharedAccounts()) return MoneyResult.of(MoneyResult.Status.NO_ECONOMY);
        // Unlike withdraw and deposit, set accepts zero, so an account can be emptied.
        if (amount == null || amount.signum() < 0 || amount.compareTo(Amounts.MAX) > 0) {
            return MoneyResult.of(MoneyResult.Status.INVALID_AMOUNT);
        }
        return call(() -> b.set(id, cur(b, currency), amount, reason(reason)));
    }

    public MoneyResult transfer(UUID from, UUID to, String currency, BigDecimal amount, String reason) {
        Optional<BigDecimal> a = Amounts.positive(amount);
        if (a.isEmpty() || from == null || to == null) return MoneyResult.of(MoneyResult.Status.INVALID_AMOUNT);
        Backend b = backend();
        // Amounts and ids are checked before the provider, as in withdraw.
        if (b == null || !b.sharedAccounts()) return MoneyResult.of(MoneyResult.Status.NO_ECONOMY);
        return call(() -> b.transfer(from, to, cur(b, currency), a.get(), reason(reason)));
    }

    /** Prefix a transaction reason with the name of the plugin that made it. */
    private String reason(String r) {
        // "repair" becomes "<plugin name>: repair". A null or blank reason leaves just the plugin
        // name.
        return owner.getName() + (r == null || r.isBlank() ? "" : ": " + r);
    }

    /**
     * The guard itself: catch any throwable, log it at WARNING, and hand back the
     * caller's fallback, which is also returned for a null result.
     */
    private <T> T safe(Call<T> c, T fallback) {
        try {
            T v = c.get();
            return v == null ? fallback : v;
        } catch (Throwable t) {
            owner.getLogger().log(Level.WARNING, "Economy call failed", t);
            return fallback;
        }
    }

    private MoneyResult call(Call<MoneyResult> c) {
        try {
            MoneyResult r = c.get();
            // A backend that returns nothing is reported as REFUSED rather than passed on as null.
            return r == null ? MoneyResult.refused("no response") : r;
        } catch (Throwable t) {
            owner.getLogger().log(Level.WARNING, "Economy call failed; nothing was charged or paid.", t);
            // The throwable's text becomes the REFUSED message.
            return MoneyResult.refused(t.toString());
        }
    }
}
