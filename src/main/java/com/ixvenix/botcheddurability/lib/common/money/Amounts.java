package com.ixvenix.botcheddurability.lib.common.money;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Optional;

/**
 * Money amount checks.
 *
 * An accepted amount is positive and no more than a quadrillion; extra decimal places
 * beyond 8 are cut off. Anything else comes back empty.
 *
 * Java pitfall: comparisons with NaN are always false, so NaN sails past a
 * `price <= 0` test. positive(double) calls Double.isFinite() first so non finite
 * amounts are rejected.
 */
public final class Amounts {

    /** One quadrillion, the largest amount accepted. */
    public static final BigDecimal MAX = new BigDecimal("1000000000000000");

    private Amounts() {}

    /* positive amount, zero/negative/NaN/infinite/huge -> empty */
    public static Optional<BigDecimal> positive(double v) {
        if (!Double.isFinite(v) || v <= 0.0) return Optional.empty();
        // valueOf goes through the double's decimal string, so 0.1 becomes exactly 0.1.
        return positive(BigDecimal.valueOf(v));
    }

    /* positive amount with at most 8 decimal places, zero/negative/null/huge -> empty */
    public static Optional<BigDecimal> positive(BigDecimal v) {
        // Bounds are checked before any rounding. MAX itself is accepted.
        if (v == null || v.signum() <= 0 || v.compareTo(MAX) > 0) return Optional.empty();
        // Stripping zeros first means padding like 1.5000000000 is passed through unchanged. Real
        // extra digits are truncated toward zero, so 0.123456789 becomes 0.12345678, and an amount
        // that truncates to zero comes back empty.
        BigDecimal out = v.stripTrailingZeros().scale() > 8
                ? v.setScale(8, RoundingMode.DOWN)
                : v;
        return out.signum() > 0 ? Optional.of(out) : Optional.empty();
    }

    /* price * multiplier as positive amount */
    public static Optional<BigDecimal> times(double price, double multiplier) {
        // NaN fails every comparison, so the isFinite checks must come first.
        if (!Double.isFinite(price) || !Double.isFinite(multiplier) || price <= 0 || multiplier <= 0) {
            return Optional.empty();
        }
        return positive(BigDecimal.valueOf(price).multiply(BigDecimal.valueOf(multiplier)));
    }
}
