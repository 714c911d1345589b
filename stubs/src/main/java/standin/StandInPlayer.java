// Stand-in for a Paper player: permissions (set on the player, else the plugin.yml default),
// an inventory, and printed messages, sounds, books and inventory windows.
package standin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;

public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final PlayerSlots inventory;
    private final World world;
    boolean online;
    boolean playedBefore;
    boolean op;
    private InventoryView open;

    StandInPlayer(StandInServer server, String name) {
        this(server, name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }

    StandInPlayer(StandInServer server, String name, UUID id) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.inventory = new PlayerSlots(this);
        // The world only prints dropped items; no item entity is spawned.
        this.world = (location, item) -> server.print("[world] dropped " + describe(item));
    }

    public void setPermission(String node, boolean value) { permissions.put(node.toLowerCase(java.util.Locale.ROOT), value); }

    /** The window the player has open, or null. */
    public InventoryView getOpenInventory() { return open; }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public PlayerSlots getInventory() { return inventory; }
    @Override public Location getLocation() { return new Location(world, 0, 64, 0); }
    @Override public World getWorld() { return world; }
    /**
     * Game mode is always survival and sneaking always false here, and metadata is always an empty
     * list.
     */
    @Override public GameMode getGameMode() { return GameMode.SURVIVAL; }
    @Override public boolean isSneaking() { return false; }
    @Override public List<MetadataValue> getMetadata(String key) { return List.of(); }

    @Override
    public void sendMessage(String message) { server.print("[" + name + "] " + ChatColor.stripColor(message)); }

    @Override
    public void sendMessage(Component message) { sendMessage(StandInServer.plain(message)); }

    /** A value set on the player first, else the declared default; an undeclared node only for ops. */
    @Override
    public boolean hasPermission(String permission) {
        // Child nodes of a declared permission are not granted along with their parent here,
        // unlike Bukkit.
        String node = permission.toLowerCase(java.util.Locale.ROOT);
        Boolean set = permissions.get(node);
        if (set != null) return set;
        String def = server.permissionDefault(node);
        if (def == null) return op;
        return switch (def.toLowerCase(java.util.Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }

    @Override
    public boolean isPermissionSet(String permission) {
        return permissions.containsKey(permission.toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * Location, volume and pitch are ignored; only a printed line comes of it.
     */
    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print("[" + name + "] <sound " + sound + ">");
    }

    @Override
    public void openBook(Book book) {
        List<Component> pages = book.pages();
        server.print("[" + name + "] <opens book \"" + StandInServer.plain(book.title()) + "\", " + pages.size() + " pages>");
        for (int i = 0; i < pages.size(); i++) {
            server.print("--- page " + (i + 1) + " ---");
            server.print(StandInServer.plain(pages.get(i)));
        }
    }

    @Override
    public void openInventory(Inventory inv) {
        // No InventoryOpenEvent is called here, and closing calls no InventoryCloseEvent, unlike
        // Paper.
        open = new InventoryView(inv, this);
        server.print("[" + name + "] <opens inventory \"" + ((Slots) inv).getTitle() + "\", " + inv.getSize() + " slots>");
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) != null) server.print("  slot " + i + ": " + describe(inv.getItem(i)));
        }
    }

    @Override
    public void closeInventory() {
        if (open == null) return;
        open = null;
        server.print("[" + name + "] <closes inventory>");
    }

    /** Material, amount, name, lore, damage, attribute modifiers and persistent data of a stack. */
    public static String describe(ItemStack item) {
        StringBuilder sb = new StringBuilder(item.getType() + " x" + item.getAmount());
        if (!item.hasItemMeta()) return sb.toString();
        Meta meta = (Meta) item.getItemMeta();
        if (meta.hasDisplayName()) sb.append(" name=\"").append(ChatColor.stripColor(meta.getDisplayName())).append('"');
        if (meta.getLore() != null) {
            sb.append(" lore=").append(meta.getLore().stream().map(l -> "\"" + ChatColor.stripColor(l) + "\"").toList());
        }
        if (meta.hasDamage()) sb.append(" damage=").append(meta.getDamage());
        if (meta.hasAttributeModifiers()) {
            sb.append(" attributes=").append(meta.getAttributeModifiers().entries().stream()
                    .map(e -> e.getKey() + " " + (e.getValue().getAmount() >= 0 ? "+" : "") + e.getValue().getAmount()
                            + " " + e.getValue().getSlotGroup()).toList());
        }
        if (!meta.getPersistentDataContainer().isEmpty()) {
            sb.append(" data=").append(((DataContainer) meta.getPersistentDataContainer()).serialize());
        }
        return sb.toString();
    }
}
