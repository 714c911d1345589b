package com.ixvenix.botcheddurability.guide;

import com.ixvenix.botcheddurability.ui.Ui;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * In-game guide book for a plugin.
 *
 * <p>Each plugin ships its own versioned {@code guide.yml}; this class
 * parses it into a written book with a clickable Contents.
 *
 * <p>Every guide registers itself as a {@code BiFunction} service with
 * {@link ServicePriority#Normal normal} priority and answers
 * {@code apply(sender, "handshake")} with the magic string below; a
 * {@code BiFunction} without it is ignored. The shared {@code /guide} menu is
 * built from all guides found this way.
 */
public final class Guide implements Listener, BiFunction<Object, String, Object> {

    // ---- fixed, identical in every plugin -------------------------------
    private static final MiniMessage MM = MiniMessage.miniMessage();

    /** {/command} references in book text → clickable links. */
    private static final Pattern CMD = Pattern.compile("\\{(/[^{}]+)}");

    private static final String UMBRELLA_STAFF = "ixvenix.guide.staff";
    private static final String UMBRELLA_GIVE = "ixvenix.guide.give";

    /** Magic reply proving a serviced BiFunction is a guide, not a coincidence. */
    private static final String HANDSHAKE = "botched-guide-1";

    // ---- identity ---------------------------------------------------------
    private final JavaPlugin plugin;
    private final String id;
    private final String node;

    private final NamespacedKey key;
    private final File file;

    private final Map<UUID, Long> lastOpen = new HashMap<>();
    private YamlConfiguration cfg = new YamlConfiguration();
    private long loadedStamp = -1;

    // ---- book colours and page metrics ------------------------------------
    static final String HEAD = "<#7A2410>";
    static final String HEAD_STAFF = "<#5B1A6E>";
    static final String MUTED = "<#7A6F62>";
    static final String LINK = "<#1F4E8C>";
    private static final int PAGE_WIDTH = 114;
    private static final int PAGE_LINES = 14;

    private Guide(JavaPlugin plugin, String id, String node) {
        this.plugin = plugin;
        this.id = id;
        this.node = node;
        this.key = new NamespacedKey(plugin, "guide");
        this.file = new File(plugin.getDataFolder(), "guide.yml");
    }

    /**
     * One-call setup: installs or upgrades guide.yml, registers the listeners and
     * the handshake BiFunction service, wires the {@code guide} command if the
     * plugin has one and hooks {@code /<name> guide ...} into the given commands.
     * Edits to guide.yml are picked up on the next read.
     *
     * @param id       short key used by the {@code /guide} command.
     * @param node     permission prefix; {@code <node>.guide}, {@code <node>.guide.staff}
     *                 and {@code <node>.guide.give} are honoured, server-wide siblings
     *                 ({@value #UMBRELLA_STAFF}/{@value #UMBRELLA_GIVE}) always work.
     * @param commands existing commands to hook as {@code /<name> guide ...}
     */
    public static Guide enable(JavaPlugin plugin, String id, String node, String... commands) {
        Guide g = new Guide(plugin, id, node);
        try {
            g.install();
        } catch (Exception e) {
            plugin.getLogger().warning("Could not set up guide.yml: " + e.getMessage());
        }
        plugin.getServer().getPluginManager().registerEvents(g, plugin);
        Bukkit.getServicesManager().register(BiFunction.class, g, plugin, ServicePriority.Normal);
        // The `guide` launcher, tab complete included.
        PluginCommand guideCmd = plugin.getCommand("guide");
        if (guideCmd != null) {
            GuideCommand gc = new GuideCommand(g);
            guideCmd.setExecutor(gc);
            guideCmd.setTabCompleter(gc);
        }
        for (String c : commands) g.hook(c);
        return g;
    }

    // ===================================================================
    // guide.yml: install, and replace with a newer bundled version
    // ===================================================================

    private void install() throws Exception {
        YamlConfiguration bundled = bundled();
        int bundledVersion = bundled == null ? 0 : bundled.getInt("version", 0);

        if (!file.exists()) { plugin.saveResource("guide.yml", false); return; }

        YamlConfiguration current = YamlConfiguration.loadConfiguration(file);
        int currentVersion = current.getInt("version", 0);
        if (bundledVersion > currentVersion) {
            File old = new File(plugin.getDataFolder(), "guide.yml.old");
            if (old.exists() && !old.delete()) {
                // Not fatal on its own; the rename below fails loudly if it matters.
                plugin.getLogger().warning("Could not remove the previous guide.yml.old");
            }
            if (!file.renameTo(old)) throw new IllegalStateException("could not back up guide.yml");
            plugin.saveResource("guide.yml", true);
            plugin.getLogger().info("Updated guide.yml to version " + bundledVersion
                    + " (your old copy is saved as guide.yml.old)");
        }
    }

    private YamlConfiguration bundled() {
        try (InputStream in = plugin.getResource("guide.yml")) {
            if (in == null) return null;
            return YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) { return null; }
    }

    private YamlConfiguration cfg() {
        long stamp = file.exists() ? file.lastModified() : 0;
        if (stamp != loadedStamp) {
            loadedStamp = stamp;
            // Fall back to the bundled guide when the file is missing or has no
            // player section. Reloads whenever the file's timestamp changes.
            YamlConfiguration y = null;
            if (file.exists()) y = YamlConfiguration.loadConfiguration(file);
            if (y == null || !y.contains("player")) y = bundled();
            cfg = y == null ? new YamlConfiguration() : y;
        }
        return cfg;
    }

    // ===================================================================
    // Gates
    // ===================================================================

    boolean enabled() { return cfg().getBoolean("enabled", true); }

    boolean canRead(CommandSender s) {
        return s.hasPermission(node + ".guide");
    }

    boolean canStaff(CommandSender s) {
        return s.hasPermission(node + ".guide.staff") || s.hasPermission(UMBRELLA_STAFF);
    }

    static boolean canGiveOthers(CommandSender s, String node) {
        return !(s instanceof Player) || s.hasPermission(node + ".guide.give")
                || s.hasPermission(UMBRELLA_GIVE);
    }

    String title() { return cfg().getString("title", plugin.getName()); }

    /** Book/item display title; Minecraft caps book titles at 32 chars. */
    String bookTitle(boolean staff) {
        String t = staff ? cfg().getString("staff.title", title() + " Staff") : cfg().getString("player.title", title());
        return t.length() > 32 ? t.substring(0, 32) : t;
    }

    private String section(boolean staff) { return staff ? "staff" : "player"; }

    // ===================================================================
    // Book pages: hard wrapping + full Contents with page numbers
    // ===================================================================

    /**
     * Hard pagination: one Component per book page. Page 1 is the cover, then
     * the clickable Contents (chapter titles → page numbers), then the chapters
     * in yml order. A page holds 14 lines of 114px.
     */
    List<Component> pages(boolean staff) {
        YamlConfiguration c = cfg();
        String sec = section(staff);
        String head = staff ? HEAD_STAFF : HEAD;
        List<String> chapterTitles = new ArrayList<>();
        List<List<String>> chapterPages = new ArrayList<>();
        for (Map<?, ?> ch : c.getMapList(sec + ".chapters")) {
            Object t = ch.get("title"), p = ch.get("pages");
            List<String> list = new ArrayList<>();
            if (p instanceof List<?>) for (Object o : (List<?>) p) { if (o != null) list.add(String.valueOf(o)); }
            else if (p != null) list.add(String.valueOf(p));
            if (list.isEmpty()) continue;
            chapterTitles.add(t == null ? "" : String.valueOf(t));
            chapterPages.add(list);
        }
        // Contents rows per page, clamped to 1..10 (default 10).
        int perContents = Math.max(1, Math.min(10, c.getInt("contents-per-page", 10)));
        int contentsPages = Math.max(1, (chapterTitles.size() + perContents - 1) / perContents);

        int firstChapterPage = 2 + contentsPages; // cover + contents pages precede chapters
        for (int i = 0; i < chapterPages.size(); i++) {
            List<String> fitted = new ArrayList<>();
            List<String> ps = chapterPages.get(i);
            for (int j = 0; j < ps.size(); j++) {
                String body = ps.get(j).strip();
                if (j == 0) {
                    // The chapter heading sits at the top of its first page.
                    body = head + "<b>" + escape(fitTitle(chapterTitles.get(i), true))
                            + "</b></" + head.substring(1) + "\n" + rule("Chapter " + (i + 1)) + "\n" + body;
                }
                fitted.addAll(fit(body));
            }
            // Add a link back to the contents when the last page has room for it.
            int last = fitted.size() - 1;
            if (usedLines(fitted.get(last)) <= 12) {
                fitted.set(last, fitted.get(last) + "\n\n<click:change_page:'2'><hover:show_text:'<gray>Back to the contents'>"
                        + MUTED + "« Contents</hover></click>");
            }
            chapterPages.set(i, fitted);
        }
        int pageNo = firstChapterPage;
        int[] starts = new int[chapterTitles.size()];
        for (int i = 0; i < chapterTitles.size(); i++) {
            starts[i] = pageNo;
            pageNo += chapterPages.get(i).size();
        }
        int total = pageNo - 1;

        List<Component> out = new ArrayList<>();

        // ---- cover: its own page
        out.add(parse(cover(staff, c.getString(sec + ".intro", ""), chapterTitles.size(), total)));

        for (int cp = 0; cp < contentsPages; cp++) {
            StringBuilder sb = new StringBuilder();
            // Continuation pages say "Contents (cont.)".
            sb.append(head).append("<b>").append(center(cp == 0 ? "Contents" : "Contents (cont.)", true))
                    .append("</b></").append(head.substring(1)).append("\n");
            sb.append(rule(null)).append("\n");
            for (int i = cp * perContents; i < Math.min(chapterTitles.size(), (cp + 1) * perContents); i++) {
                sb.append(entry(i + 1, chapterTitles.get(i), starts[i])).append("\n");
            }
            out.add(parse(sb.toString().stripTrailing()));
        }
        for (List<String> ps : chapterPages) for (String body : ps) out.add(parse(body));
        if (out.size() > 100) return out.subList(0, 100); // book page cap
        return out;
    }

    /**
     * The cover page: a small tag, a rule, the book title (centred, bold), the
     * audience line, a rule, the plugin's intro, the chapter and page count and
     * an "Open contents" link.
     */
    private String cover(boolean staff, String intro, int chapters, int total) {
        String head = staff ? HEAD_STAFF : HEAD;
        StringBuilder sb = new StringBuilder();
        sb.append(MUTED).append(center("◆ Quillworks ◆", false)).append("</").append(MUTED.substring(1)).append("\n");
        sb.append(rule(null)).append("\n");
        String t = fitTitle(bookTitle(staff), true); // never wrap the centred title
        sb.append(head).append("<b>").append(escape(center(t, true))).append("</b></").append(head.substring(1)).append("\n");
        sb.append(MUTED).append(center(staff ? "Staff handbook" : "Player handbook", false)).append("</").append(MUTED.substring(1)).append("\n");
        sb.append(rule(null)).append("\n\n");
        if (intro != null && !intro.isBlank()) {
            // Drop the "Click a chapter" nudge; the contents link follows anyway.
            String in = intro.strip();
            in = in.replaceAll("\\s*Click a chapter to jump to it\\.?", "");
            if (in.replaceAll("<[^>]*>", "").isBlank()) { // nothing left means only the nudge was there
                in = staff ? "Setup, commands and settings for staff." : "Everything you need to know, one chapter at a time.";
            }
            sb.append(in).append("\n\n");
        }
        String stats = chapters + (chapters == 1 ? " chapter" : " chapters") + " · " + total + " pages";
        if (textWidth(stats, false) > 110) stats = chapters + " chapters\n" + total + " pages";
        sb.append(MUTED).append(stats).append("</").append(MUTED.substring(1)).append("\n\n");
        sb.append("<click:change_page:'2'><hover:show_text:'<gray>Open the contents'>")
                .append(LINK).append("<b>").append(center("Open contents »", true)).append("</b></")
                .append(LINK.substring(1)).append("</hover></click>");
        List<String> fitted = fit(sb.toString());
        return fitted.get(0);
    }

    /**
     * One contents row: number, title (cut short with "..." when too wide),
     * a dotted leader and the page number, all clickable to that page.
     */
    private static String entry(int n, String title, int page) {
        String num = n + ". ", pg = String.valueOf(page);
        int room = PAGE_WIDTH - textWidth(num, false) - textWidth(pg, false) - 12;
        String t = title;
        if (textWidth(t, false) > room) {
            while (!t.isEmpty() && textWidth(t + "...", false) > room) t = t.substring(0, t.length() - 1);
            t = t.stripTrailing() + "...";
        }
        // Fill the gap between title and page number with dots (2px each).
        int dots = Math.max(1, (PAGE_WIDTH - 2 - textWidth(num + t + " ", false) - textWidth(" " + pg, false)) / 2);
        return "<click:change_page:'" + page + "'><hover:show_text:'<gray>Go to page " + page + "'>"
                + MUTED + num + "</" + MUTED.substring(1) + LINK + escape(t) + "</"
                + LINK.substring(1) + MUTED + " " + ".".repeat(dots) + " " + pg + "</"
                + MUTED.substring(1) + "</hover></click>";
    }

    /** A muted strikethrough rule across the page, optionally with a centred label. */
    static String rule(String label) {
        if (label == null) return MUTED + "<st>" + " ".repeat(28) + "</st></" + MUTED.substring(1);
        int side = Math.max(1, ((PAGE_WIDTH - textWidth(" " + label + " ", false)) / 2) / 4);
        return MUTED + "<st>" + " ".repeat(side) + "</st> " + escape(label) + " <st>" + " ".repeat(side)
                + "</st></" + MUTED.substring(1);
    }

    /**
     * Centres a single line by left-padding it with spaces (4px each, 5px in
     * bold). A line spanning the page gets no padding.
     */
    static String center(String text, boolean bold) {
        int pad = Math.max(0, ((PAGE_WIDTH - textWidth(text, bold)) / 2) / (bold ? 5 : 4));
        return " ".repeat(pad) + text;
    }

    /** Trims a title with "..." by measured width so it fits on one line. */
    private static String fitTitle(String t, boolean bold) {
        if (textWidth(t, bold) <= PAGE_WIDTH) return t;
        String out = t;
        while (!out.isEmpty() && textWidth(out + "...", bold) > PAGE_WIDTH) out = out.substring(0, out.length() - 1);
        return out.stripTrailing() + "...";
    }

    /** Width of a fragment in default-font pixels; bold adds 1 per glyph. */
    static int textWidth(String s, boolean bold) {
        int w = 0;
        for (char ch : s.toCharArray()) w += charWidth(ch) + (bold ? 1 : 0);
        return w;
    }

    /** Neutralise literal MiniMessage-ish text so raw &lt; survives (tags are inert). */
    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("<", "\\<");
    }

    /** Wrapped-line count of a whole body, newlines included. */
    private static int usedLines(String body) {
        int n = 0;
        for (String line : body.split("\n", -1)) n += lineCount(line);
        return n;
    }

    /** Default-font pixel advance for one glyph, spacing included. */
    static int charWidth(char ch) {
        switch (ch) {
            case 'i', '.', ',', '|', ';', ':', '\'', '!' -> { return 2; }
            case 'f', 'k' -> { return 5; }
            case '<', '>' -> { return 5; }
            case 'l', '`' -> { return 3; }
            case ' ', 't', '*', '"', '(', ')', '[', ']', '{', '}', 'I' -> { return 4; }
            case '@', '~' -> { return 7; }
            case '◆' -> { return 8; }
            default -> { return 6; } // glyph width 5 + spacing 1
        }
    }

    /**
     * The text of a line as the book shows it: tags stripped, {/command}
     * references kept as their literal command.
     */
    static String plain(String raw) {
        Matcher m = CMD.matcher(raw);
        StringBuilder sb = new StringBuilder();
        // Hide `<` in commands behind a sentinel so stripTags leaves them alone;
        // quoteReplacement keeps `$` and `\` literal.
        while (m.find()) m.appendReplacement(sb,
                Matcher.quoteReplacement(m.group(1).replace("<", "\u0000")));
        m.appendTail(sb);
        return MM.stripTags(sb.toString()).replace("\\<", "<").replace('\u0000', '<');
    }
    static int lineCount(String raw) {
        boolean bold = raw.contains("<b>") || raw.contains("<bold>");
        String text = plain(raw);
        int lines = 1, cur = 0;
        for (String word : text.split(" ", -1)) {
            int w = 0;
            for (char ch : word.toCharArray()) w += charWidth(ch) + (bold ? 1 : 0);
            int add = (cur == 0) ? w : charWidth(' ') + (bold ? 1 : 0) + w;
            if (cur > 0 && cur + add > PAGE_WIDTH) {
                lines++;
                cur = w;
                while (cur > PAGE_WIDTH) { lines++; cur -= PAGE_WIDTH; }
            } else cur += add;
        }
        return lines;
    }

    /** Pack paragraphs into pages, keeping a paragraph together where possible. */
    static List<String> fit(String body) {
        List<String> pages = new ArrayList<>();
        String[] src = body.split("\n", -1);
        List<String> cur = new ArrayList<>();
        int used = 0;
        for (String line : src) {
            int n = lineCount(line);
            if (used + n > PAGE_LINES && !cur.isEmpty()) {
                // Break at the last blank line so the paragraph after it moves
                // to the next page whole.
                int cut = cur.lastIndexOf("");
                List<String> carry = new ArrayList<>();
                if (cut > 0) { carry.addAll(cur.subList(cut + 1, cur.size())); cur = new ArrayList<>(cur.subList(0, cut)); }
                pages.add(String.join("\n", cur).strip());
                cur = carry;
                used = 0; for (String carried : cur) used += lineCount(carried);
                // A carried paragraph that can't take this line too keeps a page of its own.
                if (used + n > PAGE_LINES && !cur.isEmpty()) { pages.add(String.join("\n", cur).strip()); cur = new ArrayList<>(); used = 0; }
                if (cur.isEmpty() && line.isEmpty()) continue;
            }
            cur.add(line);
            used += n;
        }
        String last = String.join("\n", cur).strip();
        if (!last.isEmpty() || pages.isEmpty()) pages.add(last);
        return pages;
    }

    /**
     * MiniMessage parse, with {/cmd [args]} turned into a click-to-run link
     * (the [bracketed] parts dropped from the command run). A command holding
     * a &lt;placeholder&gt; stays plain dark blue text.
     */
    static Component parse(String raw) {
        Matcher m = CMD.matcher(raw);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String cmd = m.group(1).strip();
            String shown = cmd.replace("\\", "\\\\").replace("<", "\\<");
            String rep;
            if (cmd.contains("<")) {
                rep = "<dark_blue>" + shown + "</dark_blue>";
            } else {
                String run = cmd.replaceAll("\\s*\\[[^\\]]*]", "").strip().replace("'", "");
                rep = "<click:run_command:'" + run + "'><hover:show_text:'<gray>Click to run "
                        + "<white>" + run.replace("<", "\\<") + "'>"
                        + "<dark_blue><u>" + shown + "</u></dark_blue></hover></click>";
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        m.appendTail(sb);
        try { return MM.deserialize(sb.toString()); } catch (Exception e) { return Component.text(MM.stripTags(sb.toString())); }
    }

    // ===================================================================
    // Modes (everything an external caller or our own UI asks for)
    // ===================================================================

    private Component msg(String path, String def) {
        String s = cfg().getString("messages." + path, def);
        return MM.deserialize(s.replace("{book}", "<i>" + title() + "</i>"));
    }

    /** Open the book for {@code p}; gates re-checked here. */
    boolean open(Player p, boolean staff) {
        if (!enabled()) { p.sendMessage(msg("disabled", "<red>That guide is turned off.")); return false; }
        if (staff ? !canStaff(p) : !canRead(p)) {
            p.sendMessage(staff ? msg("staff-only", "<red>That guide is for staff only.")
                    : msg("no-permission", "<red>You don't have permission to read that guide."));
            return false;
        }
        Book book = Book.book(Component.text(bookTitle(staff)), Component.text("Quillworks"), pages(staff));
        p.openBook(book);
        return true;
    }

    /** Place one copy for {@code p}; one copy each. */
    boolean give(Player p, boolean staff, CommandSender feedback) {
        if (!enabled()) { feedback.sendMessage(msg("disabled", "<red>That guide is turned off.")); return false; }
        String tag = section(staff);
        for (ItemStack it : p.getInventory().getContents()) {
            if (tag.equals(tagOf(it))) {
                feedback.sendMessage(msg("already-have", "<yellow>You already have this guide."));
                return false;
            }
        }
        ItemStack book = item(staff);
        if (p.getInventory().firstEmpty() < 0) {
            feedback.sendMessage(msg("inventory-full", "<red>Your inventory is full."));
            return false;
        }
        p.getInventory().addItem(book);
        p.sendMessage(msg(staff ? "given-staff" : "given", "<green>You got the guide book. Right-click it to read."));
        return true;
    }

    /** The physical book. Red + named + lore when staff; gold otherwise. */
    ItemStack item(boolean staff) {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta();
        meta.setTitle(bookTitle(staff));
        meta.setAuthor("Quillworks");
        if (staff) {
            // Staff books hold a single page telling the reader to right-click it.
            meta.addPages(parse(cfg().getString("staff.item-page",
                    "<dark_red><b>Staff Guide</b></dark_red>\n\nRight-click while holding this book to read it."
                            + "\n\n<dark_gray>Only staff can read it.")));
        } else {
            // The player book carries the full paginated pages.
            List<Component> ps = pages(false);
            meta.addPages(ps.toArray(new Component[0]));
        }
        meta.displayName(MM.deserialize(cfg().getString(staff ? "staff.item-name" : "player.item-name",
                staff ? "<red>" + bookTitle(true) : "<gold>" + bookTitle(false)))
                .decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
        List<Component> lore = new ArrayList<>();
        lore.add(MM.deserialize("<gray>Right-click to read").decoration(TextDecoration.ITALIC, false));
        lore.add(MM.deserialize("<dark_gray>Always shows the latest version").decoration(TextDecoration.ITALIC, false));
        if (staff) lore.add(MM.deserialize("<red>Staff only").decoration(TextDecoration.ITALIC, false));
        meta.lore(lore);
        meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, section(staff));
        book.setItemMeta(meta);
        return book;
    }

    private String tagOf(ItemStack it) {
        if (it == null || it.getType() != Material.WRITTEN_BOOK || !it.hasItemMeta()) return null;
        return it.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    /** Menu icon for this guide. */
    ItemStack icon(boolean staff) {
        Material mat = Material.matchMaterial(cfg().getString("icon", "BOOK"));
        if (mat == null || !mat.isItem() || mat.isAir()) mat = Material.BOOK;
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        meta.displayName(MM.deserialize((staff ? "<red>" : "<gold>") + "<b>" + bookTitle(staff))
                .decoration(TextDecoration.ITALIC, false));
        List<Component> lore = new ArrayList<>();
        for (String line : cfg().getStringList(staff ? "staff.description" : "description"))
            lore.add(MM.deserialize("<gray>" + line).decoration(TextDecoration.ITALIC, false));
        lore.add(Component.empty());
        lore.add(MM.deserialize("<yellow>Left-click <gray>to read").decoration(TextDecoration.ITALIC, false));
        lore.add(MM.deserialize("<yellow>Right-click <gray>to get a copy").decoration(TextDecoration.ITALIC, false));
        if (staff) lore.add(MM.deserialize("<red>Staff only").decoration(TextDecoration.ITALIC, false));
        meta.lore(lore);
        if (staff) try { meta.setEnchantmentGlintOverride(true); } catch (Throwable ignored) {}
        it.setItemMeta(meta);
        return it;
    }

    // ===== BiFunction service surface ====================================

    /** Service entry point: answers the handshake and each mode for {@code who}. */
    @Override
    public Object apply(Object who, String mode) {
        Player p = who instanceof Player ? (Player) who : null;
        switch (mode) {
            case "handshake" -> { return HANDSHAKE; }
            case "id" -> { return id; }
            case "node" -> { return node; }
            case "plugin" -> { return plugin.getName(); }
            case "title" -> { return bookTitle(false); }
            case "enabled" -> { return enabled(); }
            case "can-read" -> { return who instanceof CommandSender s && enabled() && canRead(s); }
            case "can-staff" -> { return who instanceof CommandSender s && enabled() && canStaff(s); }
            case "icon" -> { return icon(false); }
            case "staff-icon" -> { return icon(true); }
            case "open" -> { return p != null && open(p, false); }
            case "open-staff" -> { return p != null && open(p, true); }
            case "give" -> { return p != null && give(p, false, p); }
            case "give-staff" -> { return p != null && give(p, true, p); }
            default -> { return null; }
        }
    }

    /** Every guide service of an enabled plugin, sorted by title. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static List<BiFunction<Object, String, Object>> providers() {
        List<BiFunction<Object, String, Object>> out = new ArrayList<>();
        for (RegisteredServiceProvider<BiFunction> r
                : Bukkit.getServicesManager().getRegistrations(BiFunction.class)) {
            if (!r.getPlugin().isEnabled()) continue; // a disabled plugin's stale copy must not show
            BiFunction<Object, String, Object> f = r.getProvider();
            try { if (!HANDSHAKE.equals(f.apply(null, "handshake"))) continue; } catch (Throwable e) { continue; }
            out.add(f);
        }
        out.sort(Comparator.comparing(f -> String.valueOf(f.apply(null, "title")).toLowerCase(Locale.ROOT)));
        return out;
    }

    static boolean bool(Object o) { return o instanceof Boolean b && b; }

    // ===================================================================
    // Book item use
    // ===================================================================

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onUse(PlayerInteractEvent e) {
        Action a = e.getAction();
        if (a != Action.RIGHT_CLICK_AIR && a != Action.RIGHT_CLICK_BLOCK) return;
        String tag = tagOf(e.getItem());
        if (tag == null) return;
        Player p = e.getPlayer();
        // Interactable blocks keep working unless the player is sneaking.
        if (a == Action.RIGHT_CLICK_BLOCK && e.getClickedBlock() != null && !p.isSneaking()
                && e.getClickedBlock().getType().isInteractable()) return;
        e.setCancelled(true);
        e.setUseItemInHand(Event.Result.DENY);
        long now = System.currentTimeMillis();
        Long last = lastOpen.get(p.getUniqueId());
        if (last != null && now - last < 300) return; // one click, one open
        lastOpen.put(p.getUniqueId(), now);
        boolean staff = "staff".equals(tag);
        Bukkit.getScheduler().runTask(plugin, () -> open(p, staff));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) { lastOpen.remove(e.getPlayer().getUniqueId()); }

    // ===================================================================
    // The chooser menu, built live from every guide service on the server.
    // ===================================================================

    static final class Menu implements InventoryHolder {
        final Map<Integer, BiFunction<Object, String, Object>> slots = new HashMap<>();
        final Map<Integer, Boolean> staffSlot = new HashMap<>(); // slot → that entry's staff book?
        Inventory inv;
        int closeSlot = -1;
        public Inventory getInventory() { return inv; }
    }

    /** Build and open the chooser. Each slot's clicks route to THAT guide only. */
    void openMenu(Player p) {
        List<BiFunction<Object, String, Object>> all = providers();
        List<BiFunction<Object, String, Object>> readable = new ArrayList<>();
        List<BiFunction<Object, String, Object>> staff = new ArrayList<>();
        for (BiFunction<Object, String, Object> f : all) {
            if (bool(f.apply(p, "can-read"))) readable.add(f);
            if (bool(f.apply(p, "can-staff"))) staff.add(f);
        }
        if (readable.isEmpty() && staff.isEmpty()) {
            p.sendMessage(MM.deserialize("<red>There are no guides you can read right now."));
            return;
        }

        int playerRows = Math.max(1, (readable.size() + 8) / 9);
        int staffRows = staff.isEmpty() ? 0 : (staff.size() + 8) / 9;
        // Staff books get their own rows under a label row; one more row for the bottom bar.
        int rows = Math.min(6, playerRows + (staffRows == 0 ? 0 : 1 + staffRows) + 1);

        Menu m = new Menu();
        int count = readable.size() + staff.size();
        m.inv = Ui.create(m, p, rows, Ui.plain(cfg().getString("menu-title", "Server Guides")),
                count + (count == 1 ? " book" : " books"), true);

        int slot = 0;
        for (BiFunction<Object, String, Object> f : readable) {
            if (slot >= m.inv.getSize() - 9) break; // never into the bottom bar
            m.inv.setItem(slot, (ItemStack) f.apply(p, "icon"));
            m.slots.put(slot, f);
            m.staffSlot.put(slot, false);
            slot++;
        }
        // The staff strip: a label row, then the books.
        if (!staff.isEmpty()) {
            slot = playerRows * 9; // fresh row; one is reserved for the label
            if (slot < m.inv.getSize() - 9) {
                m.inv.setItem(slot, Ui.button(Material.REDSTONE_TORCH, "<red>Staff guides",
                        "<gray>Only staff can see these.", "<gray>The physical staff book only",
                        "<gray>opens for staff, too."));
                for (int i = slot + 1; i < slot + 9; i++) m.inv.setItem(i, Ui.filler(p));
            }
            slot += 9;
            for (BiFunction<Object, String, Object> f : staff) {
                if (slot >= m.inv.getSize() - 9) break;
                m.inv.setItem(slot, (ItemStack) f.apply(p, "staff-icon"));
                m.slots.put(slot, f);
                m.staffSlot.put(slot, true);
                slot++;
            }
        }

        int size = m.inv.getSize();
        m.inv.setItem(Ui.infoSlot(size), Ui.button(Material.BOOKSHELF, "<gold>Server Guides",
                "<gray>Pick a plugin to learn how it works.", "",
                "<yellow>Left-click <gray>to read it", "<yellow>Right-click <gray>to get a copy", "",
                "<dark_gray>Copies are never given automatically."));
        m.inv.setItem(Ui.closeSlot(size), Ui.close());
        m.closeSlot = Ui.closeSlot(size);
        Ui.toolbar(m.inv, p);
        p.openInventory(m.inv);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onMenuClick(InventoryClickEvent e) {
        if (!(e.getView().getTopInventory().getHolder() instanceof Menu m)) return;
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player p = (Player) e.getWhoClicked();
        if (e.getClickedInventory() != e.getView().getTopInventory()) return;
        if (e.getRawSlot() == m.closeSlot) { Bukkit.getScheduler().runTask(plugin, p::closeInventory); return; }
        BiFunction<Object, String, Object> f = m.slots.get(e.getRawSlot());
        if (f == null) return; // bars / filler / label strip
        boolean staff = Boolean.TRUE.equals(m.staffSlot.get(e.getRawSlot()));
        boolean copy = e.getClick().isRightClick();
        // Route to THIS guide only, never another plugin's.
        String mode = (copy ? "give" : "open") + (staff ? "-staff" : "");
        Bukkit.getScheduler().runTask(plugin, () -> { if (!copy) p.closeInventory(); f.apply(p, mode); });
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onMenuDrag(InventoryDragEvent e) {
        if (e.getView().getTopInventory().getHolder() instanceof Menu) e.setCancelled(true);
    }

    // ===================================================================
    // Sub-command: /<plugin> guide ... via hook().
    // ===================================================================

    boolean handleSub(CommandSender s, String[] rest) {
        boolean staff = false, give = false;
        String target = null;
        for (String a : rest) {
            String l = a.toLowerCase(Locale.ROOT);
            if (l.equals("staff")) staff = true;
            else if (l.equals("give")) give = true;
            else if (give && target == null) target = a; // only after `give`
            else { s.sendMessage(MM.deserialize("<red>Usage: <white>guide [staff] [give]")); return true; }
        }
        run(this, s, staff, give, target);
        return true;
    }

    /**
     * Shared dispatch for one guide: open or give a copy to a player sender, or
     * give a copy to a named online player (needs {@code <node>.guide.give});
     * console can only give to others.
     */
    static void run(BiFunction<Object, String, Object> f, CommandSender s,
                    boolean staff, boolean give, String target) {
        String node = String.valueOf(f.apply(null, "node"));
        if (target != null) {
            if (!canGiveOthers(s, node)) {
                s.sendMessage(MM.deserialize("<red>You can't give guides to other players."));
                return;
            }
            Player t = Bukkit.getPlayerExact(target);
            if (t == null) { s.sendMessage(MM.deserialize("<red>That player isn't online.")); return; }
            if (bool(f.apply(t, staff ? "give-staff" : "give")))
                s.sendMessage(MM.deserialize("<green>Gave " + t.getName() + " the "
                        + f.apply(null, "title") + (staff ? " staff" : "") + " guide."));
            else s.sendMessage(MM.deserialize("<yellow>" + t.getName() + " didn't get a copy (they may already have one)."));
            return;
        }
        if (s instanceof Player p) {
            if (staff && !bool(f.apply(p, "can-staff"))) {
                if (!bool(f.apply(p, "enabled"))) p.sendMessage(MM.deserialize("<red>That guide is turned off."));
                else p.sendMessage(MM.deserialize("<red>That guide is for staff only."));
                return;
            }
            if (!staff && !bool(f.apply(p, "can-read"))) {
                if (!bool(f.apply(p, "enabled"))) p.sendMessage(MM.deserialize("<red>That guide is turned off."));
                else p.sendMessage(MM.deserialize("<red>You don't have permission to read that guide."));
                return;
            }
            f.apply(p, (give ? "give" : "open") + (staff ? "-staff" : ""));
            return;
        }
        s.sendMessage(MM.deserialize("<red>Only players can read guides. Console can use: "
                + "guide <plugin> [staff] give <player>"));
    }

    // ===========================================================
    // Command-line hook (no-op when the command is missing)
    // ===========================================================

    /** Adds {@code /<cmd> guide ...} to an existing command; other arguments go to its own executor. */
    private void hook(String name) {
        PluginCommand pc = plugin.getCommand(name);
        if (pc == null) return;
        CommandExecutor exec = pc.getExecutor();
        TabCompleter tab = pc.getTabCompleter();
        pc.setExecutor((s, c, l, args) -> {
            if (args.length > 0 && args[0].equalsIgnoreCase("guide")) {
                String[] rest = new String[args.length - 1];
                System.arraycopy(args, 1, rest, 0, rest.length);
                return handleSub(s, rest);
            }
            return exec.onCommand(s, c, l, args);
        });
        pc.setTabCompleter((s, c, l, args) -> {
            if (args.length >= 2 && args[0].equalsIgnoreCase("guide")) return guideTab(s, args, 1, this);
            List<String> base = tab != null ? tab.onTabComplete(s, c, l, args)
                    : (exec instanceof TabCompleter completer
                    ? completer.onTabComplete(s, c, l, args) : null);
            if (args.length == 1 && "guide".startsWith(args[0].toLowerCase(Locale.ROOT))) {
                List<String> out = base == null ? new ArrayList<>() : new ArrayList<>(base);
                if (!out.contains("guide")) out.add("guide");
                return out;
            }
            return base;
        });
    }

    /** Shared tab completion: staff give &lt;player&gt;, permission-aware. */
    static List<String> guideTab(CommandSender s, String[] args, int from,
                                 BiFunction<Object, String, Object> f) {
        List<String> out = new ArrayList<>();
        int idx = args.length - 1 - from; // position of the token being completed
        String cur = args[args.length - 1].toLowerCase(Locale.ROOT);
        boolean hasStaff = false, hasGive = false;
        for (int i = from; i < args.length - 1; i++) {
            if (args[i].equalsIgnoreCase("staff")) hasStaff = true;
            if (args[i].equalsIgnoreCase("give")) hasGive = true;
        }
        if (hasGive && canGiveOthers(s, String.valueOf(f.apply(null, "node")))) {
            for (Player p : Bukkit.getOnlinePlayers()) out.add(p.getName());
        } else if (idx <= 1) {
            if (!hasStaff && !hasGive && bool(f.apply(s, "can-staff"))) out.add("staff");
            if (!hasGive) out.add("give");
        }
        out.removeIf(x -> !x.toLowerCase(Locale.ROOT).startsWith(cur));
        return out;
    }

    /**
     * The {@code guide} launcher. No args opens the chooser for players or lists
     * the guides for console; a guide id or plugin name routes into that guide
     * alone, honouring its permission gates.
     */
    static final class GuideCommand implements CommandExecutor, TabCompleter {
        private final Guide owner;

        GuideCommand(Guide owner) { this.owner = owner; }

        @Override
        public boolean onCommand(CommandSender s, Command c, String l, String[] args) {
            List<BiFunction<Object, String, Object>> all = Guide.providers();
            if (args.length == 0) {
                if (s instanceof Player p) owner.openMenu(p);
                else s.sendMessage(Guide.MM.deserialize("<gray>Guides: <white>" + String.join(", ", ids(all))
                        + "<gray>. Use: guide <plugin> [staff] give <player>"));
                return true;
            }
            BiFunction<Object, String, Object> f = find(all, args[0]);
            if (f == null) {
                s.sendMessage(Guide.MM.deserialize("<red>No guide called <white>" + Guide.MM.escapeTags(args[0])
                        + "<red>. Try: <white>" + String.join(", ", ids(all))));
                return true;
            }
            boolean staff = false, give = false;
            String target = null;
            for (int i = 1; i < args.length; i++) {
                String a = args[i].toLowerCase(Locale.ROOT);
                if (a.equals("staff")) staff = true;
                else if (a.equals("give")) give = true;
                else if (give && target == null) target = args[i];
                else { s.sendMessage(Guide.MM.deserialize("<red>Usage: <white>/guide <plugin> [staff] [give]")); return true; }
            }
            Guide.run(f, s, staff, give, target);
            return true;
        }

        @Override
        public List<String> onTabComplete(CommandSender s, Command c, String l, String[] args) {
            List<BiFunction<Object, String, Object>> all = Guide.providers();
            if (args.length == 1) {
                // Suggest only guides the sender can read.
                List<String> out = new ArrayList<>();
                for (BiFunction<Object, String, Object> f : all) {
                    if (bool(f.apply(s, "can-read")) || bool(f.apply(s, "can-staff")))
                        out.add(String.valueOf(f.apply(null, "id")));
                }
                out.removeIf(x -> !x.startsWith(args[0].toLowerCase(Locale.ROOT)));
                return out;
            }
            BiFunction<Object, String, Object> f = find(all, args[0]);
            if (f == null) return List.of();
            return Guide.guideTab(s, args, 1, f);
        }

        private static List<String> ids(List<BiFunction<Object, String, Object>> all) {
            List<String> out = new ArrayList<>();
            for (BiFunction<Object, String, Object> f : all) out.add(String.valueOf(f.apply(null, "id")));
            return out;
        }

        private static BiFunction<Object, String, Object> find(
                List<BiFunction<Object, String, Object>> all, String q) {
            String l = q.toLowerCase(Locale.ROOT);
            for (BiFunction<Object, String, Object> f : all)
                if (l.equals(f.apply(null, "id"))) return f;
            for (BiFunction<Object, String, Object> f : all) {
                String plugin = String.valueOf(f.apply(null, "plugin")).toLowerCase(Locale.ROOT);
                if (plugin.equals(l) || plugin.equals("botched" + l)) return f;
            }
            return null;
        }
    }
}
