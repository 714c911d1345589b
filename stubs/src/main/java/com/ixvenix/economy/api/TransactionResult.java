// Stand-in for the BotchedEconomy API's TransactionResult: the status of a money call.
package com.ixvenix.economy.api;

public record TransactionResult(Status status) {

    public enum Status { SUCCESS, INSUFFICIENT_FUNDS, INVALID_AMOUNT, NO_ACCOUNT, UNKNOWN_CURRENCY }
}
