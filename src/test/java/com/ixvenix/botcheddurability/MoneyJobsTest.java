/*
 * Checks how repairs, repair-all and book purchases are paid for under each money source. The
 * sources are an Emerald item fallback, the BotchedEconomy plugin, Vault, and a take-command mode
 * that runs a console command. Tests drive a TestServer with scripted lines and read its output.
 * Several tests fetch the plugin's own Money instance by reflection and call its facade directly,
 * checking statuses, balances, currency names and formatting. Other tests switch sources through
 * config reloads or by enabling and disabling an economy at runtime. Overdraft is a Vault Economy
 * registered at high priority to check how withdrawals that go below zero are handled.
 */
package com.ixvenix.botcheddurability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvenix.botcheddurability.lib.common.money.Money;
import com.ixvenix.botcheddurability.lib.common.money.MoneyResult.Status;
import com.ixvenix.botcheddurability.repair.RepairManager;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

import standin.plugins.BotchedEconomyStandIn;

class MoneyJobsTest {

    /** A started server whose Steve holds a diamond sword worn by one block break. */
    private static TestServer wornSword(String... standIns) throws Exception {
        // One break costs the held sword a point, so it reads 1999 / 2000 and a repair has
        // something to fix.
        TestServer s = TestServer.start(standIns);
        s.run("join Steve", "Steve hold DIAMOND_SWORD", "Steve break");
        return s;
    }

    /** Replaces text in config.yml and reloads the plugin's config from the console. */
    private static String edit(TestServer s, String from, String to) throws Exception {
        String text = Files.readString(s.dataFolder().toPath().resolve("config.yml"));
        // The text must be present first, because String.replace changes nothing on a miss and the
        // test would then run against an unchanged config. The reload output is returned so
        // callers can read what the reload prints.
        assertTrue(text.contains(from), from);
        s.writeConfig(text.replace(from, to));
        return s.run("bd reload");
    }

    private static Money money(TestServer s) throws Exception {
        // Opens BotchedDurability.repairManager and then RepairManager.money with setAccessible,
        // so a test works on the same Money object that the commands use.
        Field manager = BotchedDurability.class.getDeclaredField("repairManager");
        manager.setAccessible(true);
        Field money = RepairManager.class.getDeclaredField("money");
        money.setAccessible(true);
        return (Money) money.get(manager.get(s.console().server().getPlugin("BotchedDurability")));
    }

    private static UUID id(TestServer s, String name) {
        return s.player(name).getUniqueId();
    }

    private static String slot(TestServer s, int slot) {
        ItemStack item = s.player("Steve").getInventory().getItem(slot);
        // Gives "empty" for a null slot and "TYPE xN" otherwise, so several slots can be compared
        // in one assertEquals.
        return item == null ? "empty" : item.getType() + " x" + item.getAmount();
    }

    @Test
    void repairWithoutEconomyTakesPlainEmeraldsFromTheEarliestSlotsAndRefusesBadItems() throws Exception {
        TestServer s = wornSword();
        // The 64 emeralds in slot 1 carry an extra tag and don't count as payment. With no other
        // emeralds, Steve is told he needs 8.
        String tagged = s.run("Steve slot 1", "Steve hold EMERALD 64", "Steve tag test:mark kept", "Steve slot 0", "Steve /bd repair");
        assertTrue(tagged.contains("[Steve] You need 8 Emeralds to repair this item."), tagged);

        // Slot 2 now holds 5 plain emeralds and slot 3 holds 64. The 8 come from the earliest
        // slots: all 5 from slot 2, then 3 from slot 3, leaving 61. The tagged stack in slot 1 is
        // not touched.
        String paid = s.run("Steve slot 2", "Steve hold EMERALD 5", "Steve slot 3", "Steve hold EMERALD 64",
                "Steve slot 0", "Steve /bd repair", "Steve inv");
        assertTrue(paid.contains("[Steve] Item repaired for 8 Emeralds."), paid);
        assertTrue(paid.contains("Durability: 2000 / 2000"), paid);
        assertEquals(List.of("EMERALD x64", "empty", "EMERALD x61"), List.of(slot(s, 1), slot(s, 2), slot(s, 3)));

        // Three refusals follow: the sword is already full, slot 4 is empty, and stone isn't a
        // configured item. None of them takes emeralds, since slot 3 still has 61 afterwards.
        String refused = s.run("Steve /bd repair", "Steve slot 4", "Steve /bd repair", "Steve hold STONE", "Steve /bd repair");
        assertTrue(refused.contains("[Steve] That item is already at full durability."), refused);
        assertTrue(refused.contains("[Steve] Hold an item first."), refused);
        assertTrue(refused.contains("[Steve] This item is not configured for BotchedDurability."), refused);
        assertEquals("EMERALD x61", slot(s, 3));
    }

    @Test
    void repairWithdrawsFromBotchedEconomyAndTakesNothingWhenShort() throws Exception {
        TestServer s = wornSword("BotchedEconomy");
        // 79 coins is one short of the 80 cost, so nothing is withdrawn and the sword stays at
        // 1999.
        String shortOf = s.run("eco give Steve 79", "Steve /bd repair", "eco balance Steve");
        assertTrue(shortOf.contains("[Steve] You need 80 coins to repair this item."), shortOf);
        assertTrue(shortOf.contains("Steve has 79 coins."), shortOf);
        assertTrue(s.run("Steve inv").contains("Durability: 1999 / 2000"));

        // One more coin makes exactly 80, which is enough: the balance reaches 0 and the sword is
        // full again.
        String paid = s.run("eco give Steve 1", "Steve /bd repair", "eco balance Steve", "Steve inv");
        assertTrue(paid.contains("[Steve] Item repaired for 80 coins."), paid);
        assertTrue(paid.contains("Steve has 0 coins.") && paid.contains("Durability: 2000 / 2000"), paid);
    }

    @Test
    void repairAndBooksArePaidThroughVaultAlone() throws Exception {
        TestServer s = wornSword("Vault");
        // With only Vault, 300 pays the $80 repair and the $160 book, leaving $60, and amounts are
        // printed in Vault's formatting.
        String out = s.run("eco give Steve 300", "Steve /bd repair", "Steve /bd buybook reinforced 1", "eco balance Steve");
        assertTrue(out.contains("[Steve] Item repaired for $80.00."), out);
        assertTrue(out.contains("[Steve] Purchased reinforced 1 book for $160.00."), out);
        assertTrue(out.contains("Steve has $60.00."), out);
    }

    @Test
    void commandModeDispatchesTheTakeCommandWhichAloneDecides() throws Exception {
        TestServer s = wornSword("BotchedEconomy");
        // In command mode the reload reports the take-command template. Payment dispatches that
        // command, and its own result decides whether the repair or purchase happens.
        String reload = edit(s, "currency: auto", "currency: command");
        assertTrue(reload.contains("Repair and book currency: take-command (eco take %player% %cost%)"), reload);

        String refused = s.run("Steve /bd repair", "Steve inv");
        // Steve has 0 coins, so the eco command refuses and the repair is refused too, with
        // durability left at 1999. In this mode the unit reads "Coins", capitalised, instead of
        // the economy's "coins".
        assertTrue(refused.contains("[console] Refused: Steve has 0 coins."), refused);
        assertTrue(refused.contains("[Steve] You need 80 Coins to repair this item."), refused);
        assertTrue(refused.contains("Durability: 1999 / 2000"), refused);

        // From 300, the repair takes 80 and leaves 220, then the book takes 160 and leaves 60.
        String paid = s.run("eco give Steve 300", "Steve /bd repair", "Steve /bd buybook reinforced 1");
        assertTrue(paid.contains("[console] Done: Steve has 220 coins.") && paid.contains("[Steve] Item repaired for 80 Coins."), paid);
        assertTrue(paid.contains("[console] Done: Steve has 60 coins.")
                && paid.contains("[Steve] Purchased reinforced 1 book for 160 Coins."), paid);
    }

    @Test
    void commandModeWithAnUnknownTakeCommandFallsBackToItems() throws Exception {
        TestServer s = wornSword();
        // With no economy plugin the eco command doesn't exist, so the reload warns and payment
        // falls back to Emeralds.
        String reload = edit(s, "currency: auto", "currency: command");
        assertTrue(reload.contains("take-command isn't a known command. Using Emeralds instead."), reload);
        assertTrue(s.run("Steve /bd repair").contains("[Steve] You need 8 Emeralds to repair this item."));
    }

    @Test
    void repairIsFreeWhenMoneyRepairIsDisabledButBooksAreStillCharged() throws Exception {
        TestServer s = wornSword("BotchedEconomy");
        // String.replace turns every "enabled: true" in config.yml to false.
        edit(s, "enabled: true", "enabled: false");
        String out = s.run("eco give Steve 5", "Steve /bd repair", "Steve /bd buybook reinforced 1", "eco balance Steve", "Steve inv");
        // The repair goes through without taking coins but is still reported at its 80-coin price.
        // The 160-coin book is refused, so the balance of 5 stays at 5.
        assertTrue(out.contains("[Steve] Item repaired for 80 coins."), out);
        assertTrue(out.contains("[Steve] You need 160 coins to buy this book."), out);
        assertTrue(out.contains("Steve has 5 coins.") && out.contains("Durability: 2000 / 2000"), out);
    }

    @Test
    void repairAllChargesOneLumpSumForHeldItemAndWornArmour() throws Exception {
        TestServer s = wornSword("BotchedEconomy");
        // The sword costs 80 and the chestplate, worn by one hurt, costs 60, so repairall asks 140
        // in one sum. With 139 coins neither item is repaired.
        String shortOf = s.run("Steve wear DIAMOND_CHESTPLATE", "Steve hurt", "eco give Steve 139", "Steve /bd repairall", "Steve inv");
        assertTrue(shortOf.contains("[Steve] You need 140 coins to repair this item."), shortOf);
        assertTrue(shortOf.contains("Durability: 1999 / 2000") && shortOf.contains("Durability: 799 / 800"), shortOf);

        // With exactly 140, both items are fixed and the balance drops to 0. A second repairall
        // then has nothing to repair.
        String paid = s.run("eco give Steve 1", "Steve /bd repairall", "eco balance Steve", "Steve inv");
        assertTrue(paid.contains("[Steve] Repaired 2 item(s) for 140 coins."), paid);
        assertTrue(paid.contains("Steve has 0 coins."), paid);
        assertTrue(paid.contains("Durability: 2000 / 2000") && paid.contains("Durability: 800 / 800"), paid);
        String again = s.run("Steve /bd repairall");
        assertTrue(again.contains("[Steve] Nothing to repair: your held item and armor are at full durability."), again);
    }

    @Test
    void buyBookChargesItemsDropsWhenFullAndReportsBadRequests() throws Exception {
        TestServer s = TestServer.start();
        s.run("join Steve", "Steve hold EMERALD 20");
        // Slots 1 to 35 are filled with stone, and after paying 16 of its 20 emeralds slot 0 still
        // holds 4. The bought book has no room, so it is dropped into the world.
        for (int i = 1; i < 36; i++) s.player("Steve").getInventory().setItem(i, new ItemStack(Material.STONE));
        String bought = s.run("Steve /bd buybook reinforced 1");
        assertTrue(bought.contains("[world] dropped ENCHANTED_BOOK x1 name=\"Reinforced I Book\""), bought);
        assertTrue(bought.contains("[Steve] Purchased reinforced 1 book for 16 Emeralds."), bought);
        assertEquals("EMERALD x4", slot(s, 0));

        // With 4 emeralds left, another 16-emerald book is refused. "mended 1" and "fortified 6"
        // are both rejected as invalid.
        String refused = s.run("Steve /bd buybook reinforced 1", "Steve /bd buybook mended 1", "Steve /bd buybook fortified 6");
        assertTrue(refused.contains("[Steve] You need 16 Emeralds to buy this book."), refused);
        // A split with limit -1 keeps trailing empty parts, so the number of parts minus one
        // equals the number of times the message appears.
        assertEquals(2, refused.split("Invalid enchant type or level.", -1).length - 1, refused);
        // Deleting the "'3': 64" price line leaves level 3 a valid level with no price. The
        // purchase gets its own message and takes no emeralds, so slot 0 still has 4.
        edit(s, "    '3': 64\n", "");
        String unpriced = s.run("Steve /bd buybook reinforced 3");
        assertTrue(unpriced.contains("[Steve] This book does not have a price configured."), unpriced);
        assertEquals("EMERALD x4", slot(s, 0));
    }

    @Test
    void buyBookWithBotchedEconomyAddsTheBookOrRefusesWhenShort() throws Exception {
        TestServer s = TestServer.start("BotchedEconomy");
        // 300 coins buy one 240-coin fortified book, and the 60 left is too little for a second.
        // With room in the inventory the book lands in slot 0, the main hand.
        String out = s.run("join Steve", "eco give Steve 300", "Steve /bd buybook fortified 1", "Steve /bd buybook fortified 1", "Steve inv");
        assertTrue(out.contains("[Steve] Purchased fortified 1 book for 240 coins."), out);
        assertTrue(out.contains("[Steve] You need 240 coins to buy this book."), out);
        assertTrue(out.contains("slot 0 (main hand): ENCHANTED_BOOK x1 name=\"Fortified I Book\""), out);
    }

    @Test
    void moneyFacadeThroughBotchedEconomy() throws Exception {
        // BotchedEconomy and Vault are both present, and the facade reports BotchedEconomy as its
        // source.
        TestServer s = TestServer.start("BotchedEconomy", "Vault");
        s.run("join Steve", "join Alex");
        Money m = money(s);
        UUID steve = id(s, "Steve"), alex = id(s, "Alex");
        assertEquals(Money.Source.BOTCHED_ECONOMY, m.source());
        // ensureAccount answers true even when repeated for an account that already exists.
        assertTrue(m.sharedAccounts() && m.ensureAccount(steve, "Steve") && m.ensureAccount(steve, "Steve")
                && m.ensureAccount(alex, "Alex"));
        assertEquals("coins", m.defaultCurrency());
        // Set to 50 and withdraw 20, which leaves 30, so a withdrawal of 31 is NOT_ENOUGH. The
        // transfer of 10 then leaves Steve at 20 and Alex at 10.
        assertEquals(Status.OK, m.set(steve, "", new BigDecimal("50"), "test").status());
        assertEquals(Status.OK, m.withdraw(steve, "", 20.0, "test").status());
        assertEquals(Status.NOT_ENOUGH, m.withdraw(steve, "", 31.0, "test").status());
        assertEquals(Status.OK, m.transfer(steve, alex, "", BigDecimal.TEN, "test").status());
        // A null currency reads the default, just as "" did in the transfer.
        assertEquals(0, m.balance(alex, null).compareTo(BigDecimal.TEN));
        // has is true at exactly 20 and false at 20.01.
        assertTrue(m.has(steve, "", new BigDecimal("20")) && !m.has(steve, "", new BigDecimal("20.01")));
        assertEquals("80 coins", m.format("", 80.0));

        // gems exists only once a balance is given in it. The lookup then ignores case, since
        // "Gems" and "GEMS" both resolve.
        assertEquals(Optional.empty(), m.currency("gems"));
        assertFalse(m.hasCurrency("gems") || m.hasCurrency(" "));
        s.run("eco give Steve 3 gems");
        assertEquals(Optional.of("gems"), m.currency("Gems"));
        assertTrue(m.hasCurrency("gems"));
        assertEquals(Status.OK, m.deposit(steve, "GEMS", BigDecimal.ONE, "test").status());
        // 3 gems given plus 1 deposited makes 4, and the coin balance stays at 20.
        assertEquals(0, m.balance(steve, "gems").compareTo(new BigDecimal("4")));
        assertEquals(0, m.balance(steve, "").compareTo(new BigDecimal("20")));
    }

    @Test
    void amountsRefuseNaNZeroAndAboveTheMaximumAndCutExtraDecimals() throws Exception {
        TestServer s = TestServer.start("BotchedEconomy");
        s.run("join Steve");
        Money m = money(s);
        UUID steve = id(s, "Steve");
        // NaN, zero, one cent above 10^15, and a negative set are all INVALID_AMOUNT, and has with
        // zero is false.
        assertEquals(Status.INVALID_AMOUNT, m.withdraw(steve, "", Double.NaN, "test").status());
        assertEquals(Status.INVALID_AMOUNT, m.deposit(steve, "", 0.0, "test").status());
        assertEquals(Status.INVALID_AMOUNT, m.deposit(steve, "", new BigDecimal("1000000000000000.01"), "test").status());
        assertEquals(Status.INVALID_AMOUNT, m.set(steve, "", BigDecimal.ONE.negate(), "test").status());
        assertFalse(m.has(steve, "", BigDecimal.ZERO));
        // Amounts keep 8 decimal places and cut the rest: 0.123456789 becomes 0.12345678, not the
        // rounded 0.12345679.
        assertEquals(Status.OK, m.deposit(steve, "", new BigDecimal("0.123456789"), "test").status());
        assertEquals(new BigDecimal("0.12345678"), m.balance(steve, ""));
        // Exactly 10^15 is accepted, so the upper limit is inclusive.
        assertEquals(Status.OK, m.deposit(steve, "", new BigDecimal("1000000000000000"), "test").status());
    }

    @Test
    void moneyFacadeThroughVaultAndTheUseVaultSwitch() throws Exception {
        TestServer s = wornSword("Vault");
        Money m = money(s);
        UUID steve = id(s, "Steve");
        assertEquals(Money.Source.VAULT, m.source());
        // Through Vault there are no shared accounts, so ensureAccount is false and both set and
        // transfer give NO_ECONOMY.
        assertFalse(m.sharedAccounts() || m.ensureAccount(steve, "Steve"));
        assertEquals(Status.NO_ECONOMY, m.set(steve, "", BigDecimal.ONE, "test").status());
        assertEquals(Status.NO_ECONOMY, m.transfer(steve, id(s, "Alex"), "", BigDecimal.ONE, "test").status());
        // Vault has one unnamed currency: currency(null) gives "" and "coins" isn't a name it
        // knows. A deposit naming "coins" is still accepted.
        assertEquals(Optional.of(""), m.currency(null));
        assertFalse(m.hasCurrency("coins"));
        assertEquals(Status.OK, m.deposit(steve, "coins", 12.5, "test").status());
        // After 12.5 is deposited, a withdrawal of 13 is NOT_ENOUGH and the balance stays 12.5.
        assertEquals(Status.NOT_ENOUGH, m.withdraw(steve, "", 13.0, "test").status());
        assertEquals(0, m.balance(steve, "").compareTo(new BigDecimal("12.5")));
        assertEquals("$12.50", m.format("", 12.5));

        // Turning use-vault off and reloading drops to the item fallback. Money calls then give
        // NO_ECONOMY, format prints the bare number without the trailing zero, and a repair asks
        // for Emeralds.
        String reload = edit(s, "use-vault: true", "use-vault: false");
        assertTrue(reload.contains("Money: no economy found, using the item fallback."), reload);
        assertEquals(Status.NO_ECONOMY, m.withdraw(steve, "", 1.0, "test").status());
        assertEquals("12.5", m.format("", new BigDecimal("12.50")));
        assertTrue(s.run("Steve /bd repair").contains("[Steve] You need 8 Emeralds to repair this item."));
    }

    /** A Vault economy that lets balances go below zero and says every player has enough. */
    private static final class Overdraft implements Economy {
        /**
         * A missing player id reads as 0 through getBalance.
         */
        final Map<UUID, Double> balances = new HashMap<>();

        @Override public boolean isEnabled() { return true; }
        @Override public String getName() { return "Overdraft"; }
        @Override public String format(double amount) { return amount + " od"; }
        @Override public boolean hasAccount(OfflinePlayer player) { return balances.containsKey(player.getUniqueId()); }
        @Override public boolean createPlayerAccount(OfflinePlayer player) { return balances.putIfAbsent(player.getUniqueId(), 0.0) == null; }
        @Override public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0.0); }
        @Override public boolean has(OfflinePlayer player, double amount) { return true; }

        @Override
        public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            // merge adds -amount to the balance, creating the entry when it is absent.
            balances.merge(player.getUniqueId(), -amount, Double::sum);
            return new EconomyResponse(amount, getBalance(player), ResponseType.SUCCESS, null);
        }

        @Override
        public EconomyResponse depositPlayer(OfflinePlayer player, double amount) { return withdrawPlayer(player, -amount); }
    }

    @Test
    void vaultWithdrawalThatUnderflowsIsPaidBackButAnAlreadyNegativeAccountIsLeft() throws Exception {
        TestServer s = TestServer.start("Vault");
        s.run("join Steve");
        Overdraft overdraft = new Overdraft();
        // Registering at high priority under Vault makes this the economy the facade uses, as the
        // following withdrawals show.
        s.console().server().getServicesManager().register(Economy.class, overdraft,
                s.console().server().getPlugin("Vault"), ServicePriority.High);
        Money m = money(s);
        UUID steve = id(s, "Steve");
        overdraft.balances.put(steve, 30.0);
        // 30 minus 80 would reach -50. Because has always says yes, the facade reports NOT_ENOUGH
        // and pays the 80 back, so 30 remains.
        assertEquals(Status.NOT_ENOUGH, m.withdraw(steve, "", 80.0, "test").status());
        assertEquals(30.0, overdraft.balances.get(steve));
        overdraft.balances.put(steve, -5.0);
        // An account already at -5 is allowed a withdrawal of 10 that is not reversed, leaving
        // -15.
        assertEquals(Status.OK, m.withdraw(steve, "", 10.0, "test").status());
        assertEquals(-15.0, overdraft.balances.get(steve));
    }

    @Test
    void moneyModeFollowsAnEconomyThatEnablesAfterLoad() throws Exception {
        TestServer s = wornSword();
        assertTrue(s.run("Steve /bd repair").contains("[Steve] You need 8 Emeralds to repair this item."));
        var server = s.console().server();
        // BotchedEconomy is added and enabled after the plugin has loaded. The next commands log
        // that money now uses it, and the repair is paid in coins.
        JavaPlugin economy = server.add(new BotchedEconomyStandIn(),
                new PluginMeta("BotchedEconomy", "stand-in", null, Map.of(), Map.of()), null);
        server.enable(economy);
        String paid = s.run("eco give Steve 80", "Steve /bd repair");
        assertTrue(paid.contains("Money: using BotchedEconomy.") && paid.contains("[Steve] Item repaired for 80 coins."), paid);
        // Disabling it brings back Emeralds. The extra break wears the sword again so that there
        // is something to repair.
        server.disable(economy);
        String gone = s.run("Steve break", "Steve /bd repair");
        assertTrue(gone.contains("[Steve] You need 8 Emeralds to repair this item."), gone);
    }

    @Test
    void multiplierGuardKeepsItPositiveFiniteAndAtMostAMillion() throws Exception {
        TestServer s = wornSword("BotchedEconomy");
        // Each pair is a config value and the multiplier the reload should report: 0, -2 and NaN
        // fall back to 10, 2000000 is capped at 1000000, and 2.5 is kept as written.
        for (String[] c : new String[][]{{"0", "x10"}, {"-2", "x10"}, {".nan", "x10"}, {"2000000", "x1000000"}, {"2.5", "x2.50"}}) {
            String text = Files.readString(s.dataFolder().toPath().resolve("config.yml"));
            // The regex dot stops at a line end, so only the rest of that one line is replaced.
            s.writeConfig(text.replaceFirst("money-multiplier: .*", "money-multiplier: " + c[0]));
            String out = s.run("bd reload");
            assertTrue(out.contains("Repair and book currency: BOTCHED_ECONOMY money (" + c[1] + ")"), c[0] + ": " + out);
        }
        // The last value, 2.5, stays in place. The repair that cost 80 coins at x10 now costs 8 ×
        // 2.5 = 20.
        assertTrue(s.run("Steve /bd repair").contains("[Steve] You need 20 coins to repair this item."));
    }
}
