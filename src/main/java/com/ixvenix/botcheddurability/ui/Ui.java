/*
 * Builds chest-inventory menus whose titles and filler panes switch between a plain text layout
 * and a font-glyph panel layout, chosen per player by a boolean metadata flag. Titles are measured
 * with a per-character pixel table, trimmed to fit, and positioned with generated offset glyphs.
 * In the panel layout a background glyph picked by row count is drawn first, and the text is
 * pulled back over it. Item helpers turn MiniMessage or legacy color-code strings into non-italic
 * components with default colors. The slot helpers put close, page and info buttons in the bottom
 * row.
 */
package com.ixvenix.botcheddurability.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.MetadataValue;

public final class Ui {
    /**
     * DARK colors the title and SOFT the right-hand text, both only in the panel layout.
     */
    public static final int DARK = 0x2E2D2B, SOFT = 0x7A756C;
    /**
     * Metadata key read by art; a single true value under it turns on the panel layout for that
     * player.
     */
    public static final String META = "botched-ui";

    private static final Key FONT = Key.key("botchedskills", "ui");
    /**
     * Base code points in the UI font: the panel glyph is offset by rows minus one, and each
     * offset glyph by its power-of-two exponent.
     */
    private static final char PANEL0 = '\ue300', PANEL_BAR0 = '\ue308', NEG0 = '\uf801', POS0 = '\uf821';
    /**
     * PANEL_ADVANCE is how far the panel glyph moves the pen, TITLE_X is where title text starts,
     * and TITLE_MAX is the pixel budget for title plus right text.
     */
    private static final int PANEL_ADVANCE = 177, TITLE_X = 8, TITLE_MAX = 160;
    // Pixel advance of each printable ASCII character (' ' to '~') in the default font.
    private static final String WIDTHS = "42466662444626266666666666225656766666666466666666666666666464663666665662653666666646666664247";

    private static final MiniMessage MM = MiniMessage.miniMessage();
    /**
     * Matches & or § followed by a legacy color or format code, or by # as used in hex forms.
     */
    private static final Pattern LEGACY = Pattern.compile("[&§][0-9a-fk-orA-FK-OR#]");
    private static final NamespacedKey BLANK = new NamespacedKey("botchedskills", "ui_blank");

    private Ui() {}

    public static boolean art(Player p) {
        if (p == null) return false;
        for (MetadataValue v : p.getMetadata(META)) if (v.asBoolean()) return true;
        return false;
    }

    public static Inventory create(InventoryHolder holder, Player viewer, int rows, String title, String right, boolean toolbar) {
        // Chests hold 9 to 54 slots, so rows are clamped to 1..6; a request for 8 rows gives 6
        // rows and 54 slots.
        rows = Math.max(1, Math.min(6, rows));
        return Bukkit.createInventory(holder, rows * 9, title(viewer, rows, title, right, toolbar));
    }

    public static Component title(Player viewer, int rows, String title, String right, boolean toolbar) {
        return title(art(viewer), rows, title, right, toolbar);
    }

    public static Component title(boolean art, int rows, String title, String right, boolean toolbar) {
        String t = plain(title);
        String r = right == null ? "" : plain(right);
        if (!art) {
            var b = Component.text().append(Component.text(t, NamedTextColor.DARK_GRAY));
            if (!r.isEmpty()) {
                // Spaces are 4 pixels wide, so the pixel gap is divided by 4 to right-align r near
                // pixel 168. With a title 30 wide and r 20 wide: (168 - 19 - 38) / 4 = 27 spaces,
                // and never fewer than 2.
                int gap = ((PANEL_ADVANCE - 9) - (width(r) - 1) - (TITLE_X + width(t))) / 4;
                b.append(Component.text(" ".repeat(Math.max(2, gap)) + r, NamedTextColor.GRAY));
            }
            return b.build().decoration(TextDecoration.ITALIC, false);
        }
        rows = Math.max(1, Math.min(6, rows));
        int rw = r.isEmpty() ? 0 : width(r);
        // Leaves room for the right text plus a 6 pixel gap before the title is trimmed with an
        // ellipsis.
        t = fit(t, TITLE_MAX - (rw == 0 ? 0 : rw + 6));
        var b = Component.text();
        // Pen moves to -8, the panel advances it to 169, and the -169 shift returns it to 0, so
        // the text starts at the normal title origin while the panel sits 8 pixels further left.
        b.append(Component.text(shift(-TITLE_X)).font(FONT));
        // Picks the glyph by row count, with a separate set when a toolbar row is wanted; for
        // example 3 rows with a toolbar gives PANEL_BAR0 + 2, while 1 row always uses PANEL0.
        char panel = (char) ((toolbar && rows > 1 ? PANEL_BAR0 : PANEL0) + rows - 1);
        b.append(Component.text(String.valueOf(panel)).font(FONT).color(NamedTextColor.WHITE));
        b.append(Component.text(shift(-(PANEL_ADVANCE - TITLE_X))).font(FONT));
        b.append(Component.text(t, TextColor.color(DARK)));
        if (!r.isEmpty()) {
            // x is where the title ends; to is where r must start so that its drawn extent, width
            // minus one, ends at pixel 168.
            int x = TITLE_X + width(t), to = (PANEL_ADVANCE - 9) - (rw - 1);
            b.append(Component.text(shift(to - x)).font(FONT));
            b.append(Component.text(r, TextColor.color(SOFT)));
        }
        return b.build().decoration(TextDecoration.ITALIC, false);
    }

    public static void toolbar(Inventory inv, Player viewer) {
        int start = inv.getSize() - 9;
        ItemStack f = filler(viewer);
        for (int i = start; i < inv.getSize(); i++) {
            ItemStack cur = inv.getItem(i);
            // Only empty or air slots are overwritten, so buttons placed before this call stay in
            // place.
            if (cur == null || cur.getType().isAir()) inv.setItem(i, f);
        }
    }

    public static void fill(Inventory inv, Player viewer) {
        ItemStack f = filler(viewer);
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack cur = inv.getItem(i);
            if (cur == null || cur.getType().isAir()) inv.setItem(i, f);
        }
    }

    public static ItemStack filler(Player viewer) {
        return filler(art(viewer));
    }

    public static ItemStack filler(boolean art) {
        ItemStack it = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta m = it.getItemMeta();
        m.displayName(Component.text(" "));
        // Hidden tooltip is the marker isFiller relies on; in the panel layout the blank item
        // model also hides the pane itself.
        m.setHideTooltip(true);
        if (art) m.setItemModel(BLANK);
        it.setItemMeta(m);
        return it;
    }

    public static boolean isFiller(ItemStack it) {
        // The item model is not checked, so fillers from both layouts are recognised.
        return it != null && it.getType() == Material.BLACK_STAINED_GLASS_PANE
                && it.hasItemMeta() && it.getItemMeta().isHideTooltip();
    }

    public static ItemStack button(Material material, String name, List<String> lore) {
        ItemStack it = new ItemStack(material);
        ItemMeta m = it.getItemMeta();
        m.displayName(name(name));
        if (lore != null && !lore.isEmpty()) m.lore(lore(lore));
        // Every ItemFlag is added, so attributes, enchantments and similar tooltip sections stay
        // hidden.
        m.addItemFlags(ItemFlag.values());
        it.setItemMeta(m);
        return it;
    }

    public static ItemStack button(Material material, String name, String... lore) {
        return button(material, name, List.of(lore));
    }

    public static ItemStack close() {
        return button(Material.BARRIER, "<red>Close");
    }

    public static ItemStack back(String to) {
        return button(Material.ARROW, "<yellow>Back", to == null || to.isEmpty()
                ? List.of() : List.of("<gray>Return to " + plain(to)));
    }

    public static ItemStack previous(int page, int pages) {
        return button(Material.ARROW, "<yellow>Previous page", "<gray>Page " + page + " of " + pages);
    }

    public static ItemStack next(int page, int pages) {
        return button(Material.ARROW, "<yellow>Next page", "<gray>Page " + page + " of " + pages);
    }

    /**
     * For a 54-slot inventory these give 53, 52, 51 and 49; the info slot is the middle of the
     * last row, 45 to 53.
     */
    public static int closeSlot(int size) { return size - 1; }
    public static int nextSlot(int size) { return size - 2; }
    public static int previousSlot(int size) { return size - 3; }
    public static int infoSlot(int size) { return size - 5; }

    public static Component name(String s) {
        // Defaults to white and forces non-italic at the root, because the client draws custom
        // names in italics.
        return parse(s).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE)
                .colorIfAbsent(NamedTextColor.WHITE).decoration(TextDecoration.ITALIC, false);
    }

    public static List<Component> lore(List<String> lines) {
        List<Component> out = new ArrayList<>();
        // A null line becomes an empty line, so the output keeps one component per input line.
        for (String l : lines) out.add(parse(l == null ? "" : l)
                .colorIfAbsent(NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false));
        return out;
    }

    public static Component clean(Component c, boolean lore) {
        return c.colorIfAbsent(lore ? NamedTextColor.GRAY : NamedTextColor.WHITE)
                .decoration(TextDecoration.ITALIC, false);
    }

    public static Component parse(String s) {
        if (s == null || s.isEmpty()) return Component.empty();
        // Legacy codes take precedence over MiniMessage; § is rewritten to & so one serializer
        // handles both prefixes.
        if (LEGACY.matcher(s).find())
            return LegacyComponentSerializer.legacyAmpersand().deserialize(s.replace('§', '&'));
        try {
            return MM.deserialize(s);
        } catch (RuntimeException ignored) {
            return Component.text(s);
        }
    }

    public static String plain(String s) {
        return s == null ? "" : PlainTextComponentSerializer.plainText().serialize(parse(s));
    }

    public static String plain(Component c) {
        return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c);
    }

    public static int width(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Characters outside printable ASCII are counted as 6 pixels.
            w += c < 32 || c > 126 ? 6 : WIDTHS.charAt(c - 32) - '0';
        }
        return w;
    }

    public static String fit(String s, int max) {
        // Width minus one is the drawn extent. Longer strings lose one character at a time until
        // the text plus "..." fits; trailing spaces are stripped before the ellipsis.
        if (width(s) - 1 <= max) return s;
        String out = s;
        while (!out.isEmpty() && width(out + "...") - 1 > max) out = out.substring(0, out.length() - 1);
        return out.stripTrailing() + "...";
    }

    // Builds a horizontal offset of n pixels from power-of-two space glyphs in the UI font.
    static String shift(int n) {
        StringBuilder sb = new StringBuilder();
        boolean neg = n < 0;
        int left = Math.abs(n);
        // Greedy decomposition from 512 down to 1; -169 becomes 128+32+8+1, emitting NEG0+7,
        // NEG0+5, NEG0+3 and NEG0+0.
        for (int i = 10 - 1; i >= 0; i--)
            for (; left >= (1 << i); left -= (1 << i))
                sb.append((char) ((neg ? NEG0 : POS0) + i));
        return sb.toString();
    }
}
