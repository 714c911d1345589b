package com.ixvenix.botcheddurability;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void loadsFromPluginYmlAndListsCommandsByPermission() throws Exception {
        TestServer s = TestServer.start();
        assertTrue(s.log().contains("BotchedDurability v1.0.0 has been enabled."), s.log());
        // Any WARNING, SEVERE or Exception text anywhere in the start log fails the test, so a
        // load-time problem is caught here.
        assertFalse(s.log().contains("WARNING") || s.log().contains("SEVERE") || s.log().contains("Exception"), s.log());
        for (String f : new String[]{"config.yml", "guide.yml", "README.txt", "COMMANDS.txt", "PERMISSIONS.txt",
                "CONFIG-GUIDE.txt", "CHANGELOG.txt"}) {
            assertTrue(new File(s.dataFolder(), f).isFile(), f);
        }

        String op = s.run("join Steve op", "Steve /bd");
        assertTrue(op.contains("[Steve] BotchedDurability v1.0.0"), op);
        assertTrue(op.contains("[Steve] /bd register <id> <durability> <repaircost> [unbreakable]"), op);
        assertTrue(op.contains("[Steve] /bd reload"), op);

        String plain = s.run("join Alex", "Alex /bd");
        // Each admin word is checked separately, so one leaked admin line fails the test.
        assertFalse(plain.contains("register") || plain.contains("reload") || plain.contains("damage"), plain);
        for (String c : new String[]{"buybook", "info", "repair", "repairall"}) assertTrue(plain.contains("[Alex] /bd " + c), plain);
    }
}
