/*
 * Checks the %botcheddurability_...% placeholders through PlaceholderAPI's papi command on a
 * TestServer. It covers held, worn and empty slots, hand aliases, and offline players. It also
 * checks that nothing is linked when PlaceholderAPI is absent or turned off in config.
 */
package com.ixvenix.botcheddurability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PlaceholderTest {

    /**
     * Every placeholder below starts with this prefix and ends with "%".
     */
    private static final String P = "%botcheddurability_";

    @Test
    void readsHeldWornAndEmptySlots() throws Exception {
        TestServer s = TestServer.start("PlaceholderAPI");
        assertTrue(s.log().contains("Linked to PlaceholderAPI"), s.log());
        // Steve registers the helmet at 300, enchants the sword with fortified 1 and breaks three
        // blocks. He then uses a reinforced 2 book, empties the off hand and puts on the helmet.
        s.run("join Steve op", "Steve hold DIAMOND_HELMET", "Steve /bd register helm 300 4",
                "Steve hold DIAMOND_SWORD", "Steve /bd enchant fortified 1", "Steve break", "Steve break", "Steve break",
                "Steve /bd givebook reinforced 2", "Steve swap", "Steve slot 1", "Steve use", "Steve swap",
                "Steve offhand AIR", "Steve wear DIAMOND_HELMET");
        // The doubled "%%" after held_percent closes the placeholder and leaves a literal "%" in
        // the text.
        String out = s.run("papi Steve " + P + "held_current% / " + P + "held_max% (" + P + "held_percent%%) R"
                + P + "held_reinforced% F" + P + "held_fortified% cost " + P + "held_repair_cost% "
                + P + "helmet_tracked% " + P + "offhand_tracked% " + P + "head_max% " + P + "held_colour%");
        // The sword's maximum is 2500 and three breaks leave 2497. 2497 / 2500 is 99.88%, shown as
        // 99, so the percent is cut rather than rounded. The registered helmet reads as tracked,
        // the empty off hand does not, and unknown names such as head_max and held_colour are left
        // as written.
        assertEquals("[papi] 2497 / 2500 (99%) R2 F1 cost 8 yes no " + P + "head_max% " + P + "held_colour%",
                out.strip());
        // Reading the helmet, never set up, leaves no data on it.
        assertFalse(s.run("Steve inv").contains("DIAMOND_HELMET x1 lore"));
    }

    @Test
    void handAliasesAndOfflinePlayers() throws Exception {
        TestServer s = TestServer.start("PlaceholderAPI");
        s.run("join Steve", "Steve hold DIAMOND_SWORD", "Steve break");
        // held, hand and mainhand all read the same main-hand value.
        assertEquals("[papi] 1999 1999 1999", s.run("papi Steve " + P + "held_current% " + P + "hand_current% "
                + P + "mainhand_current%").strip());
        s.run("quit Steve");
        // Once Steve quits, the placeholder resolves to an empty string between the brackets.
        assertEquals("[papi] []", s.run("papi Steve [" + P + "held_current%]").strip());
    }

    @Test
    void nothingRegisteredWithoutPlaceholderApiOrWhenSwitchedOff() throws Exception {
        TestServer none = TestServer.start();
        // Without PlaceholderAPI the plugin still enables but logs no link.
        assertTrue(none.log().contains("has been enabled") && !none.log().contains("Linked"), none.log());

        TestServer off = TestServer.start("PlaceholderAPI");
        // The current config is written back with placeholderapi set to false and the server
        // restarted. No link is made, so papi prints the placeholder text unchanged.
        off.writeConfig(off.config().saveToString().replace("placeholderapi: true", "placeholderapi: false"));
        off.restart();
        assertTrue(off.log().contains("has been enabled") && !off.log().contains("Linked"), off.log());
        assertTrue(off.run("join Steve", "papi Steve " + P + "held_tracked%").contains(P + "held_tracked%"));
    }
}
