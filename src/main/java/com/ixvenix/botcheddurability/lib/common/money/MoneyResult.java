package com.ixvenix.botcheddurability.lib.common.money;

/** The only thing a money call reports back. */
public record MoneyResult(Status status, String message) {

    public enum Status {
        /** Done. */
        OK,
        /** Not enough money, nothing was charged. */
        NOT_ENOUGH,
        /** Zero, negative, NaN, infinite, above a quadrillion, or no player given. */
        INVALID_AMOUNT,
        /** No provider answered, so nothing happened. */
        NO_ECONOMY,
        /** The provider refused or the call failed. {@code message} says why. */
        REFUSED
    }

    /**
     * Only OK counts as success. NOT_ENOUGH, INVALID_AMOUNT, NO_ECONOMY and REFUSED all read
     * false.
     */
    public boolean ok() {
        return status == Status.OK;
    }

    static MoneyResult of(Status s) {
        // Only REFUSED carries a reason, so every other status has an empty message.
        return new MoneyResult(s, "");
    }

    static MoneyResult refused(String why) {
        // A null reason is stored as "", so message is never null.
        return new MoneyResult(Status.REFUSED, why == null ? "" : why);
    }
}
