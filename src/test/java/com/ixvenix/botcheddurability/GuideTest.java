/*
 * Drives the plugin's guide books end to end through a TestServer that runs scripted console and
 * player lines and returns what they print. Each test starts its own server and checks the output,
 * using has() to match whole lines and pages() to split a book into its pages. The tests cover the
 * player and staff books and their permission gates, and the shared /guide menu with console and
 * give-to-others use. They also cover guide.yml upgrades and live edits, tab completion, page
 * breaks with a contents page, foreign BiFunction services being skipped, and the menu title built
 * by Ui.title.
 */
package com.ixvenix.botcheddurability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.Test;

import com.ixvenix.botcheddurability.ui.Ui;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

class GuideTest {

    /**
     * Matches a whole output line exactly, so a line that only contains the text, such as the same
     * message with another player's prefix, does not count.
     */
    private static boolean has(String out, String line) {
        return out.lines().anyMatch(line::equals);
    }

    /** The pages of the book the output opens, as the player reads them. */
    private static List<String> pages(String out) {
        // Splitting on the "--- page N ---" markers leaves everything before the first marker,
        // including the "<opens book ...>" line, in parts[0], which subList drops. A 10-page book
        // therefore gives a list of 10, with page N at index N-1. Output with no marker gives an
        // empty list.
        String[] parts = out.split("--- page \\d+ ---\\R");
        return List.of(parts).subList(1, parts.length);
    }

    @Test
    void playerBookOpensAndIsGivenOnceAndStaffBookIsGated() throws Exception {
        TestServer s = TestServer.start();
        String book = s.run("join Alex", "Alex /bd guide");
        assertTrue(book.contains("[Alex] <opens book \"BotchedDurability\", 10 pages>"), book);
        List<String> pages = pages(book);
        // Page one is a cover with chapter and page counts, and page two is a contents list
        // running from chapter 1 to chapter 4. The first chapter starts on page three, which is
        // index 2.
        assertTrue(pages.get(0).contains("Player handbook") && pages.get(0).contains("4 chapters\n10 pages"), book);
        assertTrue(pages.get(1).contains("1. Durability") && pages.get(1).contains("4. Item info"), book);
        assertTrue(pages.get(2).startsWith("Durability"), book);

        // Giving twice checks that the book is handed out only once: the second call says the
        // player already has it, and the inventory shows one copy with no second slot filled.
        String give = s.run("Alex /bd guide give", "Alex /bd guide give", "Alex inv");
        assertTrue(has(give, "[Alex] You got the guide book. Right-click it to read."), give);
        assertTrue(has(give, "[Alex] You already have this guide."), give);
        assertTrue(give.contains("WRITTEN_BOOK x1 name=\"BotchedDurability\""), give);
        assertFalse(give.contains("slot 1:"), give);

        // Without the staff permission the staff book is refused, and an unknown word such as
        // "page" falls through to the usage line.
        String staff = s.run("Alex /bd guide staff", "Alex /bd guide page");
        assertTrue(has(staff, "[Alex] That guide is for staff only."), staff);
        assertTrue(has(staff, "[Alex] Usage: guide [staff] [give]"), staff);
        // Once the plugin's staff node is granted, the same command opens an 11-page staff book.
        assertTrue(s.run("perm Alex botcheddurability.guide.staff", "Alex /bd guide staff")
                .contains("[Alex] <opens book \"BotchedDurability Staff\", 11 pages>"));

        // Bob holds ixvenix.guide.staff rather than the plugin's own node and can still open the
        // staff book. Steve registers the diamond sword as "sword" so that the console can hand
        // out copies.
        s.run("join Steve op", "join Bob", "perm Bob ixvenix.guide.staff", "Steve hold DIAMOND_SWORD", "Steve /bd register sword 100 5");
        assertTrue(s.run("Bob /bd guide staff").contains("[Bob] <opens book \"BotchedDurability Staff\""));
        // Swords don't stack, so 36 gives fill each of Bob's 36 storage slots, and giving the
        // guide then reports a full inventory.
        s.run(Collections.nCopies(36, "bd give Bob sword").toArray(new String[0]));
        String full = s.run("Bob /bd guide give");
        assertTrue(has(full, "[Bob] Your inventory is full."), full);
    }

    @Test
    void guideMenuOpensGivesClosesAndGuidesGoToOthers() throws Exception {
        TestServer s = TestServer.start();
        // An op sees both books in a 36-slot menu whose title carries the book count after the
        // name. The player book is in slot 0, a redstone torch is at slot 9, the staff book is at
        // slot 18, a bookshelf is at slot 31 and a Close barrier is at slot 35.
        String menu = s.run("join Steve op", "join Alex", "Steve /guide");
        assertTrue(has(menu, "[Steve] <opens inventory \"Server Guides            2 books\", 36 slots>"), menu);
        assertTrue(menu.contains("slot 0: ANVIL x1 name=\"BotchedDurability\""), menu);
        assertTrue(menu.contains("slot 9: REDSTONE_TORCH") && menu.contains("slot 18: ANVIL x1 name=\"BotchedDurability Staff\""), menu);
        assertTrue(menu.contains("slot 31: BOOKSHELF") && menu.contains("slot 35: BARRIER x1 name=\"Close\""), menu);

        // Clicking a book is cancelled, so the item stays in the menu, and the book opens instead.
        String read = s.run("Steve click 0");
        assertTrue(has(read, "[Steve] <click on slot 0 cancelled>") && read.contains("<opens book \"BotchedDurability\""), read);
        // A right click on the staff book gives a copy rather than opening it, and slot 35 closes
        // the menu. The copy then shows up in Steve's inventory.
        String copy = s.run("Steve /guide", "Steve click 18 right", "Steve click 35");
        assertTrue(has(copy, "[Steve] <click on slot 18 cancelled>") && has(copy, "[Steve] <closes inventory>"), copy);
        assertTrue(s.run("Steve inv").contains("name=\"BotchedDurability Staff\""));

        // Alex has no staff rights, so he gets an 18-slot menu with one book and no redstone torch
        // row. His click on slot 13 is still cancelled.
        String plain = s.run("Alex /guide", "Alex click 13");
        assertTrue(has(plain, "[Alex] <opens inventory \"Server Guides              1 book\", 18 slots>"), plain);
        assertFalse(plain.contains("REDSTONE_TORCH"), plain);
        assertTrue(has(plain, "[Alex] <click on slot 13 cancelled>"), plain);

        // The console has no book to open. A bare "guide" lists the known guide keys, a give names
        // the target player at the end, and an unknown key is answered with the keys that exist.
        String console = s.run("guide", "guide durability staff give Alex", "guide nope");
        assertTrue(has(console, "[console] Guides: durability. Use: guide <plugin> [staff] give <player>"), console);
        assertTrue(has(console, "[console] Gave Alex the BotchedDurability staff guide."), console);
        assertTrue(has(console, "[console] No guide called nope. Try: durability"), console);

        // Giving to another player needs botcheddurability.guide.give: the same command is refused
        // before that node is granted and works after.
        String others = s.run("Alex /guide durability give Steve", "perm Alex botcheddurability.guide.give",
                "Alex /guide durability give Steve");
        assertTrue(has(others, "[Alex] You can't give guides to other players."), others);
        assertTrue(has(others, "[Alex] Gave Steve the BotchedDurability guide."), others);
    }

    @Test
    void usingTheBookOpensItButNotOnAnInteractableBlock() throws Exception {
        TestServer s = TestServer.start();
        s.run("join Alex", "Alex /bd guide give");
        // A chest counts as an interactable block, so using the guide while aimed at it leaves the
        // book shut. With no block targeted, the same use opens the 10-page book.
        String chest = s.run("Alex use CHEST");
        assertFalse(chest.contains("<opens book"), chest);
        String air = s.run("Alex use");
        assertTrue(air.contains("[Alex] <opens book \"BotchedDurability\", 10 pages>"), air);
    }

    @Test
    void olderGuideYmlIsKeptAsOldAndEditsAreReadOnTheNextOpen() throws Exception {
        TestServer s = TestServer.start();
        // The server is stopped before guide.yml is overwritten with a version 0 file, so the
        // restart reads the old file.
        s.run("stop");
        File yml = new File(s.dataFolder(), "guide.yml");
        Files.writeString(yml.toPath(), "version: 0\nplayer:\n  title: Old\n  chapters:\n    - title: Old\n      pages: [old]\n");
        s.restart();
        // On restart, a file below version 1 is replaced by the current one, and the old text is
        // kept beside it as guide.yml.old.
        assertTrue(s.log().contains("Updated guide.yml to version 1 (your old copy is saved as guide.yml.old)"), s.log());
        assertTrue(Files.readString(new File(s.dataFolder(), "guide.yml.old").toPath()).contains("title: Old"));
        assertTrue(s.run("join Alex", "Alex /guide").contains("<opens inventory \"Server Guides"));

        String text = Files.readString(yml.toPath());
        // Only the menu title changes and the file time is pushed a second ahead. The very next
        // /guide shows the new title with no reload or restart.
        Files.writeString(yml.toPath(), text.replace("menu-title: \"Server Guides\"", "menu-title: \"Handbooks\""));
        yml.setLastModified(yml.lastModified() + 1000); // an edit made a second later
        assertTrue(s.run("Alex /guide").contains("[Alex] <opens inventory \"Handbooks"));

        s.run("stop");
        // String.replace turns every "enabled: true" in the file off. The file's version is
        // already current, so the restart logs no upgrade, /bd guide says the guide is off and
        // /guide finds nothing to read.
        Files.writeString(yml.toPath(), Files.readString(yml.toPath()).replace("enabled: true", "enabled: false"));
        s.restart();
        assertFalse(s.log().contains("Updated guide.yml"), s.log());
        String off = s.run("join Alex", "Alex /bd guide", "Alex /guide");
        assertTrue(has(off, "[Alex] That guide is turned off."), off);
        assertTrue(has(off, "[Alex] There are no guides you can read right now."), off);
    }

    @Test
    void tabCompletesGuideWordsByPermission() throws Exception {
        TestServer s = TestServer.start();
        // Each tab line prints the suggestions joined by ", ". Alex gets only give after "guide ",
        // while op Steve also gets staff, and give offers online player names. An empty "tab: "
        // means no suggestions, as for Alex after "durability give " since he can't give to
        // others.
        String out = s.run("join Steve op", "join Alex", "Alex tab /bd gu", "Alex tab /bd guide ", "Steve tab /bd guide ",
                "Steve tab /bd guide give ", "Alex tab /guide ", "Alex tab /guide durability give ", "Steve tab /guide durability staff give A");
        for (String line : new String[]{"[Alex] tab: guide", "[Alex] tab: give", "[Steve] tab: staff, give",
                "[Steve] tab: Steve, Alex", "[Alex] tab: durability", "[Alex] tab: ", "[Steve] tab: Alex"}) {
            assertTrue(has(out, line), line + " in " + out);
        }
        // With botcheddurability.guide set false, /guide suggests nothing at all.
        String none = s.run("perm Alex botcheddurability.guide false", "Alex tab /guide ");
        assertTrue(has(none, "[Alex] tab: "), none);
    }

    @Test
    void longChapterBreaksAtAParagraphAndContentsPointAtChapters() throws Exception {
        TestServer s = TestServer.start();
        // Writes a guide with one long chapter, whose single page holds four paragraphs split by
        // blank lines, and one short chapter. The next /bd guide picks up the file.
        Files.writeString(new File(s.dataFolder(), "guide.yml").toPath(), "version: 1\ntitle: T\nplayer:\n  chapters:\n"
                + "    - title: Long\n      pages:\n        - \"First paragraph is here and it is a bit long so that it wraps over"
                + " a few lines.\\n\\nSecond paragraph also wraps over a couple of lines in the book page.\\n\\nThird paragraph"
                + " starts here,\\nand goes on over the page end.\\n\\nFourth paragraph.\"\n"
                + "    - title: Short\n      pages: [\"Short one.\"]\n");
        List<String> pages = pages(s.run("join Alex", "Alex /bd guide"));
        // Five pages: the cover, the contents, the long chapter spread over two pages, and the
        // short chapter.
        assertEquals(5, pages.size(), pages.toString());
        // The break falls at the blank line after the second paragraph, so the third paragraph
        // starts the next page whole.
        assertTrue(pages.get(2).strip().endsWith("in the book page.") && pages.get(3).startsWith("Third paragraph"), pages.toString());
        // A contents entry reads like "1. Long ..... 3". The regex captures the one-word title and
        // the 1-based page, and the page at that number minus one must start with the title: Long
        // at 3 checks pages.get(2), and Short at 5 checks pages.get(4).
        Matcher entry = Pattern.compile("\\d+\\. (\\S+) \\.+ (\\d+)").matcher(pages.get(1));
        int chapters = 0;
        for (; entry.find(); chapters++) {
            assertTrue(pages.get(Integer.parseInt(entry.group(2)) - 1).startsWith(entry.group(1)), entry.group() + " in " + pages);
        }
        assertEquals(2, chapters, pages.get(1));
    }

    @Test
    void aBiFunctionServiceThatIsNotAGuideIsLeftOut() throws Exception {
        TestServer s = TestServer.start();
        // Both services are registered as BiFunction under the plugin at high priority: one
        // returns a plain string and the other throws. Neither may be listed or found as a guide,
        // and neither may stop the console list, the lookup or Alex's one-book menu.
        BiFunction<Object, String, Object> impostor = (who, mode) -> "impostor";
        BiFunction<Object, String, Object> broken = (who, mode) -> { throw new IllegalStateException("broken"); };
        var server = s.console().server();
        server.getServicesManager().register(BiFunction.class, impostor, server.getPlugin("BotchedDurability"), ServicePriority.High);
        server.getServicesManager().register(BiFunction.class, broken, server.getPlugin("BotchedDurability"), ServicePriority.High);
        String out = s.run("guide", "guide impostor", "join Alex", "Alex /guide");
        assertTrue(has(out, "[console] Guides: durability. Use: guide <plugin> [staff] give <player>"), out);
        assertTrue(has(out, "[console] No guide called impostor. Try: durability"), out);
        assertTrue(out.contains("[Alex] <opens inventory \"Server Guides              1 book\", 18 slots>"), out);
    }

    @Test
    void uiTitleWithAndWithoutResourcePackArt() {
        PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
        // Without art the title is only text: the name, padding spaces, then the count.
        assertEquals("Server Guides            2 books", plain.serialize(Ui.title(false, 4, "Server Guides", "2 books", true)));
        // With art on, extra glyph characters join the name and count, and the glyph used differs
        // with the second argument. A name too long for the space is cut with "...".
        String art = plain.serialize(Ui.title(true, 4, "Server Guides", "2 books", true));
        assertTrue(art.contains("\ue30b") && art.contains("Server Guides") && art.endsWith("2 books"), art);
        assertTrue(plain.serialize(Ui.title(true, 1, "Server Guides", "2 books", true)).contains("\ue300"));
        assertTrue(plain.serialize(Ui.title(true, 2, "A very long menu title that cannot fit", "2 books", false)).contains("..."));
    }
}
