/*
 * Drives a scripted test server through the damage editor, its saved per-material and
 * per-custom-item defaults, /bd reload and the config.yml migration, and checks chat output,
 * inventory dumps and the saved YAML. Each test starts its own server with TestServer.start and
 * feeds it command lines through run, whose returned output the assertions search. The edit helper
 * writes config.yml directly, so a test follows it with bd reload or a restart before the plugin
 * sees the change. In inventory dumps the attribute modifiers show damage minus 1 and speed minus
 * 4, so damage 12 appears as ATTACK_DAMAGE +11.0.
 */
package com.ixvenix.botcheddurability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class DamageAndConfigTest {

    /**
     * A config without a version stamp. COST is replaced per test so the same text reads either as
     * untouched prices (1000) or as customised ones (1500), and check-balance-command is a key the
     * migration is expected to remove.
     */
    private static final String OLD_CONFIG = """
            repair:
              money:
                cost: COST
                check-balance-command: balance
            book-prices:
              reinforced: {'1': 5000, '2': 10000, '3': 25000, '4': 50000, '5': 100000}
              fortified: {'1': 7500, '2': 15000, '3': 30000, '4': 60000, '5': 125000}
            items:
              DIAMOND_SWORD: {max-durability: 2000, repair: {cost: 1000}}
              DIAMOND_PICKAXE: {max-durability: 2000, repair: {cost: 25}}
              DIAMOND_CHESTPLATE: {max-durability: 800, repair: {cost: 0}}
            custom-items:
              blade: {material: IRON_SWORD, max-durability: 500, repair: {cost: 4}}
            """;

    /** Sets path/value pairs in config.yml on disk, as an owner editing the file would. */
    private static void edit(TestServer s, Object... pathsAndValues) throws Exception {
        // Starts from the current file through s.config(), so keys not named here are kept; a null
        // value removes its key, which the stale-speed test uses. Nothing is reloaded here, so
        // callers run bd reload afterwards.
        YamlConfiguration config = s.config();
        // Arguments must come as path, value pairs, with each path a String.
        for (int i = 0; i < pathsAndValues.length; i += 2) config.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        config.save(new File(s.dataFolder(), "config.yml"));
    }

    /** The `inv` line of that player's slot. */
    private static String slot(String out, String player, int slot) {
        // When no line matches, the whole output is returned behind a marker, so a failing
        // assertEquals or contains shows everything that was printed.
        return out.lines().filter(l -> l.startsWith("[" + player + "] slot " + slot)).findFirst().orElse("(no slot " + slot + ") " + out);
    }

    @Test
    void damageEditorChangesAndResetsTheHeldSword() throws Exception {
        TestServer s = TestServer.start();
        // A vanilla diamond sword has 7 damage and 1.6 speed. set 10, add -2 (giving 8), multiply
        // 1.5 (giving 12) and speed 2.5 chain on the held stack, and the dump shows 12 - 1 = +11.0
        // and 2.5 - 4 = -1.5.
        String out = s.run("join Steve op", "Steve hold DIAMOND_SWORD", "Steve /bd damage info", "Steve /bd damage set 10",
                "Steve /bd damage add -2", "Steve /bd damage multiply 1.5", "Steve /bd damage speed 2.5",
                "Steve /bd damage info", "Steve inv");
        for (String expected : new String[]{"Attack Damage: 7", "Attack Speed: 1.6", "Source: vanilla",
                "Attack damage changed: 7 -> 10", "Attack damage changed: 10 -> 8", "Attack damage changed: 8 -> 12",
                "Attack speed changed: 1.6 -> 2.5", "Attack Damage: 12", "Source: manual",
                "ATTACK_DAMAGE +11.0 MAINHAND", "ATTACK_SPEED -1.5 MAINHAND"}) {
            assertTrue(out.contains(expected), expected + " in " + out);
        }

        // Reset strips the attributes, so the slot line has nothing after the count. A second
        // reset on the now unedited sword reports that nothing was changed.
        out = s.run("Steve /bd damage reset", "Steve inv", "Steve /bd damage reset");
        assertTrue(out.contains("[Steve] Damage reset. Attack Damage is now 7, Attack Speed 1.6."), out);
        assertEquals("[Steve] slot 0 (main hand): DIAMOND_SWORD x1", slot(out, "Steve", 0));
        assertTrue(out.contains("[Steve] This item has not been changed by the damage editor."), out);
    }

    @Test
    void damageEditorRefusesBadSendersInputAndResults() throws Exception {
        TestServer s = TestServer.start();
        // Alex is not op, the console is not a player, and Steve's first info runs with an empty
        // hand. 2049 is over 2048 and 7 - 8 gives -1, and each is refused with its would-be
        // result, so the last info still reads vanilla.
        String out = s.run("join Alex", "Alex hold DIAMOND_SWORD", "Alex /bd damage info", "bd damage info",
                "join Steve op", "Steve /bd damage info", "Steve hold DIAMOND_SWORD", "Steve /bd damage set abc",
                "Steve /bd damage set NaN", "Steve /bd damage set 2049", "Steve /bd damage add -8",
                "Steve /bd damage speed 1025", "Steve /bd damage info");
        for (String expected : new String[]{"[Alex] You do not have permission.", "[console] Only players can use this command.",
                "[Steve] Hold an item first.", "[Steve] 'abc' is not a valid number.", "[Steve] 'NaN' is not a valid number.",
                "Attack damage must be between 0 and 2048. Result would be 2049.", "Result would be -1.",
                "[Steve] Attack speed must be between 0 and 1024.", "Attack Damage: 7", "Source: vanilla"}) {
            assertTrue(out.contains(expected), expected + " in " + out);
        }

        // With the editor switched off, the bare /bd damage still prints its usage lines, but set
        // is refused and no change message appears.
        edit(s, "damage-editor.enabled", false);
        out = s.run("bd reload", "Steve /bd damage", "Steve /bd damage set 9");
        assertTrue(out.contains("[Steve] /bd damage setdefault <damage> [speed] - Save for every item of this type"), out);
        assertTrue(out.contains("[Steve] The damage editor is disabled in config.yml (damage-editor.enabled)."), out);
        assertFalse(out.contains("changed"), out);
    }

    @Test
    void setDefaultAndClearDefaultReachUneditedStacksOfOnlinePlayers() throws Exception {
        TestServer s = TestServer.start();
        // Steve edits the sword in slot 1 to 20 by hand, then saves the default from a fresh sword
        // in slot 0. The count of 2 covers Alex's sword and Steve's slot 0, not the hand-edited
        // one.
        String out = s.run("join Steve op", "join Alex", "Alex hold DIAMOND_SWORD", "Steve slot 1", "Steve hold DIAMOND_SWORD",
                "Steve /bd damage set 20", "Steve slot 0", "Steve hold DIAMOND_SWORD", "Steve /bd damage setdefault 12 2", "Alex inv", "Steve inv");
        assertTrue(out.contains("[Steve] Saved default damage 12 and speed 2 to damage-editor.materials.DIAMOND_SWORD"), out);
        assertTrue(out.contains("[Steve] Updated 2 item(s) held by online players."), out);
        assertEquals(12.0, s.config().getDouble("damage-editor.materials.DIAMOND_SWORD.damage"));
        assertEquals(2.0, s.config().getDouble("damage-editor.materials.DIAMOND_SWORD.speed"));
        // Speed 2 is shown as 2 - 4 = -2.0 and damage 12 as +11.0.
        assertTrue(slot(out, "Alex", 0).contains("ATTACK_DAMAGE +11.0") && slot(out, "Alex", 0).contains("ATTACK_SPEED -2.0"), out);
        // The manual edit locks the stack out of sync.
        String manual = slot(out, "Steve", 1);
        // It keeps its own 20 damage (+19.0) with the untouched vanilla speed, 1.6 - 4 = -2.4.
        assertTrue(manual.contains("ATTACK_DAMAGE +19.0") && manual.contains("ATTACK_SPEED -2.4"), manual);

        // Clearing returns Alex's sword to a bare stack, leaves the hand edit at +19.0 and removes
        // the whole materials entry; the second clear finds nothing saved.
        out = s.run("Steve /bd damage cleardefault", "Alex inv", "Steve inv", "Steve /bd damage cleardefault");
        assertTrue(out.contains("[Steve] Removed default damage from damage-editor.materials.DIAMOND_SWORD."), out);
        assertNull(s.config().get("damage-editor.materials.DIAMOND_SWORD"));
        assertEquals("[Alex] slot 0 (main hand): DIAMOND_SWORD x1", slot(out, "Alex", 0));
        assertTrue(slot(out, "Steve", 1).contains("ATTACK_DAMAGE +19.0"), out);
        assertTrue(out.contains("[Steve] No saved default damage for this item type."), out);
    }

    @Test
    void returningPlayerFindsItemsSyncedAndSiblingItemStripped() throws Exception {
        TestServer s = TestServer.start();
        // Alex's slot 1 sword gets a sibling plugin's tag before Alex quits, and the 13/2 default
        // is saved while Alex is offline. Only the join sync can then bring slot 0 up to 13
        // (+12.0) and store speed 2.0.
        String out = s.run("join Steve op", "join Alex", "Alex hold DIAMOND_SWORD", "Alex slot 1", "Alex hold DIAMOND_SWORD",
                "Steve hold DIAMOND_SWORD", "Steve /bd damage setdefault 11", "Alex tag botchedskills:kitchen_id knife",
                "quit Alex", "Steve /bd damage setdefault 13 2", "join Alex", "Alex inv");
        String synced = slot(out, "Alex", 0);
        assertTrue(synced.contains("ATTACK_DAMAGE +12.0") && synced.contains("botcheddurability:attack_speed=D:2.0"), synced);
        // The tagged sword keeps only its foreign tag; the 11 damage it received while Alex was
        // online is gone.
        assertEquals("[Alex] slot 1 (main hand): DIAMOND_SWORD x1 data={botchedskills:kitchen_id=S:knife}", slot(out, "Alex", 1));

        // Updated 2 counts Steve's sword and Alex's slot 0; the tagged sword is not touched, so
        // damage 9 shows as +8.0 on slot 0 only.
        out = s.run("quit Alex", "Steve /bd damage cleardefault", "join Alex", "Steve /bd damage setdefault 9", "Alex inv");
        assertTrue(out.contains("[Steve] Updated 2 item(s)"), out);
        assertTrue(slot(out, "Alex", 0).contains("ATTACK_DAMAGE +8.0"), out);
        assertEquals("[Alex] slot 1 (main hand): DIAMOND_SWORD x1 data={botchedskills:kitchen_id=S:knife}", slot(out, "Alex", 1));

        // A clear made while Alex is offline takes effect on the next join. Slot 0 ends as a plain
        // stack without the main-hand marker, because Alex last selected slot 1.
        out = s.run("quit Alex", "Steve /bd damage cleardefault", "join Alex", "Alex inv");
        assertEquals("[Alex] slot 0: DIAMOND_SWORD x1", slot(out, "Alex", 0));
    }

    @Test
    void reloadReadsTheEditedFileForOpsOnly() throws Exception {
        // With a BotchedEconomy plugin present, the start log reports economy money with a x10
        // multiplier.
        TestServer s = TestServer.start("BotchedEconomy");
        assertTrue(s.log().contains("Repair and book currency: BOTCHED_ECONOMY money (x10)"), s.log());
        s.run("join Steve op", "join Alex", "Steve hold DIAMOND_SWORD", "Alex hold DIAMOND_SWORD");
        // Max durability, repair cost, currency and material damage are changed in one save, and
        // none of them applies until a permitted reload.
        edit(s, "items.DIAMOND_SWORD.max-durability", 1500, "items.DIAMOND_SWORD.repair.cost", 5,
                "repair.money.currency", "items", "damage-editor.materials.DIAMOND_SWORD.damage", 15);
        String out = s.run("Alex /bd reload", "Alex inv");
        assertTrue(out.contains("[Alex] You do not have permission."), out);
        // Alex's refused reload leaves his sword bare.
        assertEquals("[Alex] slot 0 (main hand): DIAMOND_SWORD x1", slot(out, "Alex", 0));

        // After Steve's reload, info shows the new values with Emerald items as the currency, and
        // Alex's unedited sword picks up damage 15 as +14.0.
        out = s.run("Steve /bd reload", "Steve /bd info", "Alex inv");
        for (String expected : new String[]{"Repair and book currency: Emeralds (item)", "[Steve] BotchedDurability config reloaded.",
                "[Steve] Max Durability: 1500", "[Steve] Repair Cost: 5 Emeralds", "[Steve] Attack Damage: 15 (material)"}) {
            assertTrue(out.contains(expected), expected + " in " + out);
        }
        assertTrue(slot(out, "Alex", 0).contains("ATTACK_DAMAGE +14.0"), out);
    }

    @Test
    void oldConfigWithUntouchedPricesMigratesToEmeraldsOnceAtStart() throws Exception {
        TestServer s = TestServer.start();
        // COST 1000 together with these book prices counts as untouched, so the restart converts
        // every price to emeralds and sets money-multiplier 10.
        s.writeConfig(OLD_CONFIG.replace("COST", "1000"));
        s.restart();
        assertTrue(s.log().contains("config.yml: prices are now emerald counts"), s.log());
        YamlConfiguration c = s.config();
        // The base cost and the book prices become fixed emerald counts; unlike the item costs
        // below, they are not the old values divided by 10.
        assertEquals(8, c.getInt("repair.money.cost"));
        assertEquals(10, c.getInt("repair.money.money-multiplier"));
        int[] reinforced = {16, 32, 64, 128, 256};
        int[] fortified = {24, 48, 96, 192, 384};
        for (int level = 1; level <= 5; level++) {
            assertEquals(reinforced[level - 1], c.getInt("book-prices.reinforced." + level));
            assertEquals(fortified[level - 1], c.getInt("book-prices.fortified." + level));
        }
        // Divided by 10, rounded up, at least 1.
        assertEquals(100, c.getInt("items.DIAMOND_SWORD.repair.cost"));
        assertEquals(3, c.getInt("items.DIAMOND_PICKAXE.repair.cost"));
        assertEquals(1, c.getInt("items.DIAMOND_CHESTPLATE.repair.cost"));
        assertEquals(1, c.getInt("custom-items.blade.repair.cost"));
        // The migration also adds the currency keys, drops check-balance-command and writes
        // config-version 2.
        assertEquals("auto", c.getString("repair.money.currency"));
        assertEquals("", c.getString("repair.money.botchedeconomy-currency"));
        assertEquals("EMERALD", c.getString("repair.money.item"));
        assertFalse(c.contains("repair.money.check-balance-command"));
        assertEquals(2, c.getInt("config-version"));

        // A second restart must log no config.yml message and leave the file exactly as it was, so
        // the version stamp keeps the migration from running twice.
        String migrated = Files.readString(new File(s.dataFolder(), "config.yml").toPath());
        s.restart();
        assertFalse(s.log().contains("config.yml:"), s.log());
        assertEquals(migrated, Files.readString(new File(s.dataFolder(), "config.yml").toPath()));
    }

    @Test
    void oldConfigWithCustomisedPricesKeepsThemThroughReload() throws Exception {
        TestServer s = TestServer.start();
        // COST 1500 differs from the untouched price, so a plain console reload keeps every price
        // and sets money-multiplier 1.
        s.writeConfig(OLD_CONFIG.replace("COST", "1500"));
        String out = s.run("bd reload");
        assertTrue(out.contains("config.yml: kept your prices as they are (money-multiplier 1)"), out);
        YamlConfiguration c = s.config();
        assertEquals(1500, c.getInt("repair.money.cost"));
        assertEquals(1, c.getInt("repair.money.money-multiplier"));
        assertEquals(5000, c.getInt("book-prices.reinforced.1"));
        assertEquals(125000, c.getInt("book-prices.fortified.5"));
        assertEquals(25, c.getInt("items.DIAMOND_PICKAXE.repair.cost"));
        assertEquals("auto", c.getString("repair.money.currency"));
        assertFalse(c.contains("repair.money.check-balance-command"));
        assertEquals(2, c.getInt("config-version"));
    }

    @Test
    void customItemAttackDamageOutranksTheMaterialDefault() throws Exception {
        TestServer s = TestServer.start();
        // Registering the held iron sword as blade makes setdefault write attack-damage under
        // custom-items.blade instead of the materials section.
        s.run("join Steve op", "Steve hold IRON_SWORD", "Steve /bd register blade 500 4");
        String out = s.run("Steve /bd damage setdefault 12");
        assertTrue(out.contains("to custom-items.blade"), out);
        assertEquals(12.0, s.config().getDouble("custom-items.blade.attack-damage"));

        // A material default of 5 for IRON_SWORD is added, yet info and the dump keep the custom
        // item's 12 (+11.0).
        edit(s, "damage-editor.materials.IRON_SWORD.damage", 5);
        out = s.run("bd reload", "Steve /bd damage info", "Steve inv");
        assertTrue(out.contains("Source: custom-item:blade") && slot(out, "Steve", 0).contains("ATTACK_DAMAGE +11.0"), out);

        // Each cleardefault removes the highest-ranked entry, first the custom item and then the
        // material; with both gone the sword carries no ATTACK_DAMAGE modifier.
        out = s.run("Steve /bd damage cleardefault", "Steve /bd damage info", "Steve /bd damage cleardefault", "Steve inv");
        assertTrue(out.contains("[Steve] Removed default damage from custom-items.blade."), out);
        assertTrue(out.contains("Attack Damage: 5") && out.contains("Source: material"), out);
        assertTrue(out.contains("[Steve] Removed default damage from damage-editor.materials.IRON_SWORD."), out);
        assertFalse(slot(out, "Steve", 0).contains("ATTACK_DAMAGE"), out);
    }

    @Test
    void syncClampsConfiguredValuesAndDropsAStaleSpeed() throws Exception {
        TestServer s = TestServer.start();
        // Alex holds a diamond sword in slot 0 and a golden sword in slot 1; the edits put one
        // above the allowed ranges and one below them.
        s.run("join Alex", "Alex hold DIAMOND_SWORD", "Alex slot 1", "Alex hold GOLDEN_SWORD");
        edit(s, "damage-editor.materials.DIAMOND_SWORD.damage", 3000, "damage-editor.materials.DIAMOND_SWORD.speed", 2000,
                "damage-editor.materials.GOLDEN_SWORD.damage", -4, "damage-editor.materials.GOLDEN_SWORD.speed", -1);
        String out = s.run("bd reload", "Alex inv");
        // 3000 and 2000 are clamped to the 2048 and 1024 ceilings, and -4 and -1 to 0, all stored
        // in the plugin's attack_damage and attack_speed data.
        assertTrue(slot(out, "Alex", 0).contains("attack_damage=D:2048.0") && slot(out, "Alex", 0).contains("attack_speed=D:1024.0"), out);
        assertTrue(slot(out, "Alex", 1).contains("attack_damage=D:0.0") && slot(out, "Alex", 1).contains("attack_speed=D:0.0"), out);

        // Deleting the speed leaves damage 9 (+8.0) and sends speed back to the vanilla 1.6
        // (-2.4), with the stored speed entry removed.
        edit(s, "damage-editor.materials.DIAMOND_SWORD.damage", 9, "damage-editor.materials.DIAMOND_SWORD.speed", null);
        String stale = slot(s.run("bd reload", "Alex inv"), "Alex", 0);
        assertTrue(stale.contains("ATTACK_DAMAGE +8.0") && stale.contains("ATTACK_SPEED -2.4"), stale);
        assertFalse(stale.contains("botcheddurability:attack_speed"), stale);
    }
}
