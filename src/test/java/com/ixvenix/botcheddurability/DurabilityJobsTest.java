/*
 * Exercises the durability side of the plugin on a scripted test server: registering held items as
 * custom items, listing, giving, enchanting, books, wear by activity, breaking, rank multipliers
 * and tab completion. Helpers change config.yml by text replacement and then reload, register a
 * stack held in slot 8, and set custom model data on the held stack. Assertions check chat lines,
 * sounds and inventory dumps. In the dumps, lore shows the plugin's durability and damage= shows
 * the vanilla bar scaled from it, so 8 / 10 on an iron sword reads as damage=50 of 250.
 */
package com.ixvenix.botcheddurability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Collections;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class DurabilityJobsTest {

    /**
     * Each part is checked on its own, so a failure names the missing part alongside the full
     * output.
     */
    private static void has(String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), part + " in:\n" + out);
    }

    /** Replaces text in the plugin's config.yml and reloads it. */
    private static void edit(TestServer s, String from, String to) throws Exception {
        // Asserting that the text occurs makes the test fail if the default config changes,
        // instead of replacing nothing and quietly testing the old values.
        String text = Files.readString(s.dataFolder().toPath().resolve("config.yml"));
        assertTrue(text.contains(from), from);
        s.writeConfig(text.replace(from, to));
        // Reloads from the console so the edit is in force before the next step.
        s.run("bd reload");
    }

    /** Steve registers a new stack held in slot 8, then selects slot 0. */
    private static void register(TestServer s, String material, String arguments) {
        // Holding into slot 8 keeps slot 0 free for the test's own items, and switching back to
        // slot 0 takes the registered stack out of the main hand.
        s.run("Steve slot 8", "Steve hold " + material, "Steve /bd register " + arguments, "Steve slot 0");
    }

    private static void setCustomModelData(TestServer s, int value) {
        // Changes the live main-hand stack; setItemMeta is needed because getItemMeta returns a
        // copy.
        ItemStack held = s.player("Steve").getInventory().getItemInMainHand();
        ItemMeta meta = held.getItemMeta();
        meta.setCustomModelData(value);
        held.setItemMeta(meta);
    }

    @Test
    void registersTheHeldItemIntoConfigAndRefusesBadInput() throws Exception {
        TestServer s = TestServer.start();
        // Raises the global block-break cost to 3 before registering, so the saved custom item
        // records 3 next to the unchanged 1s.
        edit(s, "block-break: 1", "block-break: 3");
        // The console, non-op Alex, a missing cost, an empty hand and a non-numeric durability or
        // cost are each refused before the last register succeeds with unbreakable true.
        String out = s.run("bd register blade 500 10", "join Steve op", "join Alex", "Alex hold IRON_SWORD",
                "Alex /bd register blade 500 10", "Steve /bd register blade 500", "Steve /bd register blade 500 10",
                "Steve hold IRON_SWORD", "Steve /bd register blade many 10", "Steve /bd register blade 500 many",
                "Steve /bd register blade 500 10 true");
        has(out, "[console] Only players can use", "[Alex] You do not have permission.", "[Steve] Usage: /bd register",
                "[Steve] Hold an item first.", "Durability must be a number.", "Repair cost must be a number.",
                "ID: blade\n[Steve] Durability: 500\n[Steve] Repair Cost: 10\n[Steve] Unbreakable: true");
        YamlConfiguration c = s.config();
        assertEquals(Material.IRON_SWORD, c.getItemStack("custom-items.blade.item").getType());
        // Reads the seven saved keys back in order as one string: material, durability, cost,
        // unbreakable, then the three wear costs.
        assertEquals("IRON_SWORD 500 10 true 1 3 1", Stream.of("material", "max-durability", "repair.cost", "unbreakable",
                "damage.weapon-hit", "damage.block-break", "damage.armor-hit")
                .map(key -> c.getString("custom-items.blade." + key)).collect(Collectors.joining(" ")));
    }

    @Test
    void listsTheRegisteredIds() throws Exception {
        TestServer s = TestServer.start();
        // An empty registry prints its own message instead of the header.
        has(s.run("bd list"), "[console] No custom items are registered.");
        s.run("join Steve op");
        register(s, "IRON_SWORD", "blade 500 10");
        register(s, "BOW", "bow 100 1");
        has(s.run("bd list"), "Registered BotchedDurability Items:\n[console] - blade\n[console] - bow");
        has(s.run("Steve /bd list"), "[Steve] - blade\n[Steve] - bow");
    }

    @Test
    void unregistersFromConfigAndReportsAnUnknownId() throws Exception {
        TestServer s = TestServer.start();
        s.run("join Steve op");
        register(s, "IRON_SWORD", "blade 500 10");
        register(s, "BOW", "bow 100 1");
        // Unregistering the same id twice makes the second attempt fail, and the key is gone from
        // config.yml.
        has(s.run("bd unregister blade", "bd unregister blade"), "Unregistered item: blade", "No registered item found with ID: blade");
        assertFalse(s.config().contains("custom-items.blade"));
        has(s.run("bd unregister bow", "bd list"), "[console] No custom items are registered.");
    }

    @Test
    void givesTheRegisteredItemSetUpAndKeepsItOverARestart() throws Exception {
        TestServer s = TestServer.start();
        s.run("join Steve op");
        register(s, "IRON_SWORD", "blade 500 10");
        // The registration has to survive a stop and a restart.
        s.run("stop");
        s.restart();
        // The console and op Steve each give one blade, filling slots 0 and 1; the unknown id and
        // the give after Alex quits are refused.
        String out = s.run("join Alex", "join Steve op", "bd give Alex blade", "Steve /bd give Alex blade",
                "bd give Alex nope", "Alex inv", "quit Alex", "bd give Alex blade");
        has(out, "[console] Gave custom item blade to Alex.", "[Alex] You received custom item: blade",
                "[Steve] Gave custom item blade to Alex.", "Custom item not found: nope",
                "slot 0 (main hand): IRON_SWORD x1 lore=[\"Durability: 500 / 500\"]",
                "slot 1: IRON_SWORD x1 lore=[\"Durability: 500 / 500\"]", "That player is not online.");
    }

    @Test
    void infoShowsTheItemAndAdoptsVanillaWear() throws Exception {
        // With BotchedEconomy present, the repair cost of 10 shows as 100 coins through the x10
        // multiplier.
        TestServer s = TestServer.start("BotchedEconomy");
        s.run("join Steve op");
        register(s, "IRON_SWORD", "blade 500 10");
        has(s.run("Steve hold IRON_SWORD", "Steve /bd info"), "Damage: 6 (vanilla)", "Speed: 1.6", "Material: IRON_SWORD",
                "Durability: 500 / 500", "Cost: 100 coins", "Unbreakable: false", "Multiplier: 1.0",
                "Save Chance: 0%");
        // 780 of 1561 used leaves round(2000 * 781 / 1561); all used leaves 1.
        has(s.run("Steve hold DIAMOND_SWORD", "Steve wear-out 780", "Steve /bd info"), "Durability: 1001 / 2000");
        has(s.run("Steve hold DIAMOND_SWORD", "Steve wear-out 1561", "Steve /bd info"), "Durability: 1 / 2000");
        // An unconfigured item still reports vanilla damage and speed, here a stick's 1 and 4.
        has(s.run("Steve hold STICK", "Steve /bd info"), "not configured for BotchedDurability durability.",
                "Attack Damage: 1 (vanilla)\n[Steve] Attack Speed: 4");
    }

    @Test
    void wearIsPricedByActivityInsteadOfVanillaWear() throws Exception {
        TestServer s = TestServer.start();
        // Sets weapon-hit 3, block-break 2 and armor-hit 4 so each activity has its own cost.
        edit(s, "weapon-hit: 1\n  block-break: 1\n  armor-hit: 1", "weapon-hit: 3\n  block-break: 2\n  armor-hit: 4");
        s.run("join Steve op");
        // A maximum of 10 makes each step easy to trace: a break costs 2 and leaves 8 / 10, and
        // the iron sword's 250-point bar shows 250 * 2 / 10 = 50.
        register(s, "IRON_SWORD", "blade 10 1");
        register(s, "IRON_HELMET", "cap 10 1");
        has(s.run("Steve hold IRON_SWORD", "Steve break", "Steve inv"), "IRON_SWORD x1 lore=[\"Durability: 8 / 10\"] damage=50 ");
        // A hit costs 3 more, leaving 5 / 10 with the bar at 125.
        has(s.run("Steve hit", "Steve inv"), "IRON_SWORD x1 lore=[\"Durability: 5 / 10\"] damage=125 ");
        // Hurt costs 4 on each worn configured piece: the helmet drops to 6 / 10, its bar at 66,
        // and the diamond chestplate from the default config drops to 796 / 800, its bar at 3.
        has(s.run("Steve wear IRON_HELMET", "Steve wear DIAMOND_CHESTPLATE", "Steve hurt", "Steve inv"),
                "IRON_HELMET x1 lore=[\"Durability: 6 / 10\"] damage=66 ",
                "DIAMOND_CHESTPLATE x1 lore=[\"Durability: 796 / 800\"] damage=3 ");
        // An unconfigured stone sword takes plain vanilla wear and gets no lore.
        has(s.run("Steve slot 1", "Steve hold STONE_SWORD", "Steve break", "Steve hit", "Steve inv"),
                "STONE_SWORD x1 damage=2\n");
        // The renamed lore label is picked up on reload, and two more breaks take 5 to 1.
        edit(s, "&7Durability:", "&7Uses:");
        has(s.run("Steve slot 0", "Steve break", "Steve break", "Steve inv"), "IRON_SWORD x1 lore=[\"Uses: 1 / 10\"] ");
        // A sibling plugin's tag removes the lore and leaves vanilla wear only.
        has(s.run("Steve tag botchedskills:kitchen_id knife", "Steve break", "Steve inv"), "IRON_SWORD x1 damage=");
    }

    @Test
    void breaksAtZeroEitherWayAndNeverBreaksAnUnbreakableItem() throws Exception {
        TestServer s = TestServer.start();
        s.run("join Steve op");
        register(s, "IRON_SWORD", "blade 2 1");
        register(s, "IRON_HELMET", "cap 1 1");
        // The true flag makes gold unbreakable, so two breaks leave it at 1 / 1.
        register(s, "GOLDEN_SWORD", "gold 1 1 true");
        has(s.run("Steve hold GOLDEN_SWORD", "Steve break", "Steve break", "Steve inv"), "GOLDEN_SWORD x1 lore=[\"Durability: 1 / 1\"]");
        // The blade (2) breaks on its second block and the cap (1) on one hurt; each plays the
        // break sound and leaves the inventory.
        String out = s.run("Steve slot 1", "Steve hold IRON_SWORD", "Steve break", "Steve break", "Steve wear IRON_HELMET",
                "Steve hurt", "Steve inv");
        has(out, "Your item has broken!\n[Steve] <sound ENTITY_ITEM_BREAK>", "armor has broken!\n[Steve] <sound ENTITY_ITEM_BREAK>");
        assertFalse(out.contains("IRON_SWORD") || out.contains("IRON_HELMET"), out);

        // With destroy-item false and minimum-durability 2, a new blade reports that it broke but
        // stays in the inventory at 2 / 2.
        edit(s, "destroy-item: true\n  minimum-durability: 1", "destroy-item: false\n  minimum-durability: 2");
        has(s.run("Steve hold IRON_SWORD", "Steve break", "Steve break", "Steve inv"), "[Steve] Your item has broken!",
                "IRON_SWORD x1 lore=[\"Durability: 2 / 2\"]");
    }

    @Test
    void leavesSiblingPluginItemsToVanillaWearAndReleasesOurData() throws Exception {
        TestServer s = TestServer.start();
        // The knife-tagged sword takes vanilla wear and is reported as not configured. The slot 1
        // sword is worn once by the plugin, then tagged by another sibling and worn again, after
        // which only the foreign tag remains.
        String out = s.run("join Steve op", "Steve hold DIAMOND_SWORD", "Steve tag botchedskills:kitchen_id knife",
                "Steve break", "Steve /bd info", "Steve slot 1", "Steve hold DIAMOND_SWORD", "Steve break",
                "Steve tag botchedmobs:item fang", "Steve break", "Steve inv");
        has(out, "not configured for BotchedDurability durability.",
                "slot 0: DIAMOND_SWORD x1 damage=1 data={botchedskills:kitchen_id=S:knife}",
                "slot 1 (main hand): DIAMOND_SWORD x1 damage=2 data={botchedmobs:item=S:fang}");
    }

    @Test
    void enchantsTheHeldConfiguredItem() throws Exception {
        TestServer s = TestServer.start();
        s.run("join Steve op", "join Alex");
        register(s, "IRON_SWORD", "blade 500 10");
        // Reinforced 3 adds only lore, while Fortified 2 raises 500 to 1500, which is 500 per
        // level and matches the +1500 on a Fortified III book.
        String out = s.run("bd give Steve blade", "Steve /bd enchant reinforced 3", "Steve inv",
                "Steve /bd enchant fortified 2", "Steve inv");
        has(out, "Applied Reinforced 3 to your item.", "lore=[\"Durability: 500 / 500\", \"Reinforced III\"]",
                "Applied Fortified 2 to your item.", "lore=[\"Durability: 1500 / 1500\", \"Reinforced III\", \"Fortified II\"]");
        // Levels 0 and 6 fall outside 1 to 5, sharpness is not one of the plugin's enchants, a
        // stick is not configured, and Alex lacks permission.
        out = s.run("Steve /bd enchant reinforced 0", "Steve /bd enchant fortified 6", "Steve /bd enchant sharpness 2",
                "Steve hold STICK", "Steve /bd enchant reinforced 2", "Alex /bd enchant reinforced 2");
        has(out, "between 1 and 5.\n[Steve] Reinforced level must be between 1 and 5.", "Unknown enchant. Available:",
                "[Steve] This item is not configured for BotchedDurability.\n", "[Alex] You do not have permission.");
    }

    @Test
    void givesEnchantBooks() throws Exception {
        TestServer s = TestServer.start();
        // Two valid books are given; the unknown type and level 9 are refused, so nothing reaches
        // slot 2.
        String out = s.run("join Steve op", "Steve /bd givebook reinforced 2", "Steve /bd givebook fortified 3",
                "Steve /bd givebook sharpness 1", "Steve /bd givebook fortified 9", "Steve inv");
        // A Reinforced II book grants 20%, so each Reinforced level adds 10% save chance.
        has(out, "Given reinforced 2 book.", "Given fortified 3 book.", "x1 name=\"Reinforced II Book\"",
                "Effect: +20% durability save chance", "x1 name=\"Fortified III Book\"", "Effect: +1500 max durability",
                "Invalid enchant type or level.\n[Steve] Invalid enchant type or level.");
        assertFalse(out.contains("slot 2"), out);
    }

    @Test
    void appliesABookFromTheMainHandToTheOffHandItem() throws Exception {
        TestServer s = TestServer.start();
        // Using the book with an empty off hand, and then with a stick there, is refused, and the
        // book stays in the main hand.
        String out = s.run("join Steve op", "Steve /bd givebook reinforced 2", "Steve use", "Steve offhand STICK",
                "Steve use", "Steve inv");
        has(out, "Hold a BotchedDurability item in your offhand.", "cannot use BotchedDurability enchant books.",
                "slot 0 (main hand): ENCHANTED_BOOK");
        // With a diamond sword in the off hand, the book applies, plays the enchanting sound,
        // stores reinforced_level 2 and is used up.
        out = s.run("Steve offhand DIAMOND_SWORD", "Steve use STONE", "Steve inv");
        has(out, "Applied Reinforced 2 to your item.\n[Steve] <sound BLOCK_ENCHANTMENT_TABLE_USE>",
                "(off hand): DIAMOND_SWORD x1 data={botcheddurability:reinforced_level=I:2}");
        assertFalse(out.contains("ENCHANTED_BOOK"), out);
        // Once the item has level 2, both a second level 2 book and a level 1 book are refused,
        // and each stays in its slot.
        out = s.run("Steve /bd givebook reinforced 2", "Steve /bd givebook reinforced 1", "Steve use", "Steve slot 1",
                "Steve use", "Steve inv");
        has(out, "Reinforced 2 or higher.\n[Steve] That item already has Reinforced 2 or higher.",
                "slot 0: ENCHANTED_BOOK", "slot 1 (main hand): ENCHANTED_BOOK");
    }

    @Test
    void tabCompletesByPermissionPlayersIdsAndEditorWords() throws Exception {
        TestServer s = TestServer.start();
        s.run("join Steve op", "join Alex");
        register(s, "IRON_SWORD", "blade 500 10");
        register(s, "BOW", "bow 100 1");
        // Alex's completions are limited to player commands. Steve also gets online names,
        // registered ids, ids filtered by prefix, enchant types, levels 1 to 5 and the editor
        // words.
        String out = s.run("Alex tab /bd ", "Steve tab /bd ", "Steve tab /bd give ", "Steve tab /bd give Alex b",
                "Steve tab /bd unregister bl", "Steve tab /bd enchant ", "Steve tab /bd givebook fortified ",
                "Steve tab /bd damage ");
        has(out, "[Alex] tab: info, repair, repairall, buybook, guide",
                "buybook, damage, register, give, list, unregister, enchant, givebook, reload", "tab: Steve, Alex\n[Steve] "
                + "tab: blade, bow\n[Steve] tab: blade\n[Steve] tab: reinforced, fortified\n[Steve] tab: 1, 2, 3, 4, 5\n[Steve] "
                + "tab: info, set, add, multiply, speed, reset, setdefault, cleardefault");
    }

    @Test
    void matchesCustomItemsByMaterialAndCustomModelData() throws Exception {
        TestServer s = TestServer.start();
        // The blade is registered with custom model data 7, and gold with none.
        s.run("join Steve op", "Steve slot 8", "Steve hold IRON_SWORD");
        setCustomModelData(s, 7);
        has(s.run("Steve /bd register blade 50 1", "Steve slot 0"), "[Steve] Custom item registered!");
        register(s, "GOLDEN_SWORD", "gold 30 1");
        String notConfigured = "not configured for BotchedDurability durability.";
        // A plain iron sword and one with model data 8 do not match blade; only 7 does, while gold
        // matches whatever model data it carries.
        has(s.run("Steve hold IRON_SWORD", "Steve /bd info"), notConfigured);
        setCustomModelData(s, 8);
        has(s.run("Steve /bd info"), notConfigured);
        setCustomModelData(s, 7);
        has(s.run("Steve /bd info"), "Durability: 50 / 50");
        s.run("Steve hold GOLDEN_SWORD");
        setCustomModelData(s, 7);
        has(s.run("Steve /bd info"), "Durability: 30 / 30");
    }

    @Test
    void creditsARepairMadeOutsideThePluginButNotMoreWear() throws Exception {
        TestServer s = TestServer.start();
        s.run("join Steve op");
        register(s, "IRON_SWORD", "blade 10 1");
        // Four breaks at cost 1 leave 6 / 10, with the bar at 250 * 4 / 10 = 100.
        has(s.run("Steve hold IRON_SWORD", "Steve break", "Steve break", "Steve break", "Steve break", "Steve inv"),
                "lore=[\"Durability: 6 / 10\"] damage=100 ");
        // Bar damage 25 of 250 reads as round(10 * 225 / 250) = 9.
        has(s.run("Steve wear-out 25", "Steve /bd info", "Steve inv"), "Durability: 9 / 10", "lore=[\"Durability: 9 / 10\"] damage=25 ");
        // A bar at 240 would read as round(10 * 10 / 250) = 0, but extra vanilla wear is not
        // adopted, so the count stays at 9.
        has(s.run("Steve wear-out 240", "Steve /bd info"), "Durability: 9 / 10");
    }

    @Test
    void capsTheSaveChanceAt95Percent() throws Exception {
        TestServer s = TestServer.start();
        // Rank 50% plus Reinforced V 50% would save every use without the cap.
        edit(s, "enabled: false\n  default: 1.0", "enabled: true\n  default: 0.5");
        // Ranks are enabled with a default of 0.5, and Reinforced V is added on top; Steve gets
        // the admin permission but is not op.
        s.run("join Steve", "perm Steve botcheddurability.admin", "Steve hold DIAMOND_SWORD", "Steve /bd enchant reinforced 5");
        // Each use costs wear with chance 0.05; all 300 saved: 0.95^300 < 1e-6.
        s.run(Collections.nCopies(300, "Steve break").toArray(new String[0]));
        int lost = 2000 - Integer.parseInt(s.run("Steve /bd info").replaceAll("(?s).*Durability: (\\d+) / 2000.*", "$1"));
        // The expected loss is 300 * 0.05 = 15, and the wide band keeps this random test from
        // failing by chance.
        assertTrue(lost >= 1 && lost <= 60, "lost " + lost);
    }

    @Test
    void givesThePlayerTheBestRankMultiplierTheyHold() throws Exception {
        TestServer s = TestServer.start();
        // Turns ranks on, then adds elite 0.7, legend 0.9 and mvp 0.5 next to vip 0.8; mvp has no
        // permission key.
        edit(s, "enabled: false", "enabled: true");
        edit(s, "      multiplier: 0.8\n", "      multiplier: 0.8\n    elite:\n      permission: some.elite\n"
                + "      multiplier: 0.7\n    legend:\n      permission: some.legend\n      multiplier: 0.9\n"
                + "    mvp:\n      multiplier: 0.5\n");
        String info = "Alex /bd info";
        String out = s.run("join Alex", "Alex hold DIAMOND_SWORD", info, "perm Alex botcheddurability.rank.vip",
                "perm Alex some.elite", "perm Alex some.legend", info, "join Steve op", "Steve hold DIAMOND_SWORD",
                "Steve /bd info", "perm Alex botcheddurability.rank.mvp", info);
        // The lowest multiplier wins: holding vip, elite and legend gives 0.7 and a 30% save
        // chance, op Steve also reads 0.7, and mvp's 0.5 takes over once Alex holds
        // botcheddurability.rank.mvp.
        has(out, "[Alex] Durability Multiplier: 1.0", "[Alex] Durability Multiplier: 0.7\n[Alex] Durability Save Chance: 30%",
                "[Steve] Durability Multiplier: 0.7", "[Alex] Durability Multiplier: 0.5");
    }
}
