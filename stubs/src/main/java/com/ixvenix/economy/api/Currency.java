// Stand-in for the BotchedEconomy API's Currency: a currency by id.
package com.ixvenix.economy.api;

public record Currency(String id) {}
