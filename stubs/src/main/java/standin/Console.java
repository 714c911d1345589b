// Stand-in for a Paper server's console, started by the README's start command: loads the named
// stand-in plugins and BotchedDurability from its jar, then reads one action a line (see
// README.md) until `stop` or the end of input. Each line is one tick.
package standin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

import standin.plugins.BotchedEconomyStandIn;
import standin.plugins.PlaceholderApiStandIn;
import standin.plugins.VaultStandIn;

public final class Console {
    /** The stand-ins that can be named at the start. */
    public static final Map<String, Supplier<JavaPlugin>> STAND_INS = Map.of(
            "BotchedEconomy", BotchedEconomyStandIn::new,
            "Vault", VaultStandIn::new,
            "PlaceholderAPI", PlaceholderApiStandIn::new);

    private final StandInServer server;
    private boolean stopped;

    private Console(StandInServer server) { this.server = server; }

    public StandInServer server() { return server; }

    public boolean stopped() { return stopped; }

    /** Starts a server in the folder: the named stand-ins first, then the plugin from its jar or classes folder. */
    public static Console start(File folder, File plugin, List<String> standIns, PrintStream out) throws Exception {
        StandInServer server = new StandInServer(folder, out);
        for (String name : standIns) {
            Supplier<JavaPlugin> make = STAND_INS.get(name);
            if (make == null) throw new IllegalArgumentException("No stand-in called " + name + "; there are " + STAND_INS.keySet());
            server.enable(server.add(make.get(), new PluginMeta(name, "stand-in", null, Map.of(), Map.of()), null));
        }
        server.enable(server.load(plugin));
        server.endTick();
        return new Console(server);
    }

    public static void main(String[] args) throws Exception {
        File plugin = new File(System.getProperty("plugin", "plugin/target/BotchedDurability.jar"));
        Console console = start(new File(System.getProperty("folder", "server")), plugin, List.of(args), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !console.stopped(); line = in.readLine()) console.line(line);
        if (!console.stopped()) console.line("stop");
    }

    /** Carries out one console line, then ends the tick. */
    public void line(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty()) return;
        try {
            // Only leading blanks go: a trailing one is the empty last word that tab completes.
            run(line.stripLeading(), w);
        } catch (RuntimeException e) {
            server.print("[console] Cannot do '" + line.trim() + "': " + e);
        }
        server.endTick();
    }

    private void run(String line, String[] w) {
        switch (w[0]) {
            case "stop" -> {
                server.stop();
                stopped = true;
                return;
            }
            case "join" -> {
                StandInPlayer p = server.player(w[1]);
                p.op = w.length > 2 && w[2].equalsIgnoreCase("op");
                p.online = true;
                server.print("[server] " + p.getName() + " joined the game");
                server.callEvent(new PlayerJoinEvent(p));
                p.playedBefore = true;
                return;
            }
            case "quit" -> {
                StandInPlayer p = online(w[1]);
                server.callEvent(new PlayerQuitEvent(p));
                p.online = false;
                server.print("[server] " + p.getName() + " left the game");
                return;
            }
            case "perm" -> {
                server.player(w[1]).setPermission(w[2], w.length < 4 || Boolean.parseBoolean(w[3]));
                return;
            }
            case "papi" -> {
                String text = line.substring(line.indexOf(w[1]) + w[1].length()).trim();
                server.print("[papi] " + PlaceholderAPI.setPlaceholders(server.player(w[1]), text));
                return;
            }
            default -> { }
        }
        if (w.length < 2 || server.getPlayerExact(w[0]) == null) {
            server.dispatchCommand(server.getConsoleSender(), line.startsWith("/") ? line.substring(1) : line);
            return;
        }
        player(online(w[0]), line.substring(w[0].length()).stripLeading(), w);
    }

    private StandInPlayer online(String name) {
        if (server.getPlayerExact(name) == null) throw new IllegalArgumentException(name + " is not online");
        return server.player(name);
    }

    private void player(StandInPlayer p, String rest, String[] w) {
        PlayerSlots inv = p.getInventory();
        if (rest.startsWith("/")) {
            server.dispatchCommand(p, rest.substring(1));
            return;
        }
        switch (w[1]) {
            case "tab" -> p.sendMessage("tab: " + String.join(", ", server.tabComplete(p, rest.substring(3).stripLeading().substring(1))));
            case "hold" -> inv.setItem(inv.getHeldItemSlot(), new ItemStack(material(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 1));
            case "slot" -> inv.setHeldItemSlot(Integer.parseInt(w[2]));
            case "offhand" -> inv.setItem(PlayerSlots.OFF_HAND, new ItemStack(material(w[2])));
            case "swap" -> {
                ItemStack main = inv.getItem(inv.getHeldItemSlot());
                inv.setItem(inv.getHeldItemSlot(), inv.getItem(PlayerSlots.OFF_HAND));
                inv.setItem(PlayerSlots.OFF_HAND, main);
            }
            case "wear" -> inv.setItem(armourSlot(material(w[2])), new ItemStack(material(w[2])));
            case "wear-out" -> editHeld(p, meta -> ((Damageable) meta).setDamage(Integer.parseInt(w[2])));
            case "tag" -> editHeld(p, meta -> meta.getPersistentDataContainer().set(NamespacedKey.fromString(w[2]),
                    PersistentDataType.STRING, rest.substring(rest.indexOf(w[2]) + w[2].length()).trim()));
            case "break" -> {
                ItemStack held = inv.getItemInMainHand();
                server.callEvent(new BlockBreakEvent(p));
                // Wear follows even when a handler cancels the break; in the game a cancelled
                // break leaves the tool unworn.
                wear(p, held);
            }
            case "hit" -> {
                ItemStack held = inv.getItemInMainHand();
                server.callEvent(new EntityDamageByEntityEvent(p));
                // Wear follows even when a handler cancels the hit; in the game a cancelled attack
                // leaves the weapon unworn.
                wear(p, held);
            }
            case "hurt" -> {
                // Each worn piece takes one point here; in the game armour wear grows with the
                // damage taken.
                for (ItemStack piece : inv.getArmorContents()) if (piece != null) wear(p, piece);
            }
            case "use" -> {
                Block block = w.length > 2 ? new Block(material(w[2])) : null;
                Action action = block == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK;
                server.callEvent(new PlayerInteractEvent(p, action, inv.getItem(inv.getHeldItemSlot()), block, EquipmentSlot.HAND));
                server.callEvent(new PlayerInteractEvent(p, action, inv.getItem(PlayerSlots.OFF_HAND), block, EquipmentSlot.OFF_HAND));
            }
            case "click" -> click(p, Integer.parseInt(w[2]), w.length > 3 && w[3].equalsIgnoreCase("right"));
            case "inv" -> {
                boolean any = false;
                for (int i = 0; i < inv.getSize(); i++) {
                    ItemStack item = inv.getItem(i);
                    if (item == null) continue;
                    any = true;
                    p.sendMessage("slot " + i + slotName(inv, i) + ": " + StandInPlayer.describe(item));
                }
                if (!any) p.sendMessage("<inventory empty>");
            }
            default -> server.print("[console] Unknown action '" + w[1] + "'");
        }
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("unknown material " + name);
        return m;
    }

    private static int armourSlot(Material m) {
        String n = m.name();
        if (n.endsWith("_BOOTS")) return PlayerSlots.BOOTS;
        if (n.endsWith("_LEGGINGS")) return PlayerSlots.LEGGINGS;
        if (n.endsWith("_CHESTPLATE") || m == Material.ELYTRA) return PlayerSlots.CHESTPLATE;
        return PlayerSlots.HELMET;
    }

    private static String slotName(PlayerSlots inv, int i) {
        if (i == inv.getHeldItemSlot()) return " (main hand)";
        return switch (i) {
            case PlayerSlots.BOOTS -> " (boots)";
            case PlayerSlots.LEGGINGS -> " (leggings)";
            case PlayerSlots.CHESTPLATE -> " (chestplate)";
            case PlayerSlots.HELMET -> " (helmet)";
            case PlayerSlots.OFF_HAND -> " (off hand)";
            default -> "";
        };
    }

    private void editHeld(StandInPlayer p, java.util.function.Consumer<ItemMeta> edit) {
        ItemStack held = p.getInventory().getItemInMainHand();
        ItemMeta meta = held.getItemMeta();
        if (meta == null) throw new IllegalStateException(p.getName() + " holds nothing");
        edit.accept(meta);
        held.setItemMeta(meta);
    }

    /** PlayerItemDamageEvent(stack, 1); when no handler cancels it, the stack takes the wear as in the game. */
    private void wear(StandInPlayer p, ItemStack item) {
        if (item.isEmpty() || item.getType().getMaxDurability() <= 0) return;
        // Always one point; in the game Unbreaking can lower it before the event is called.
        PlayerItemDamageEvent event = new PlayerItemDamageEvent(p, item, 1);
        server.callEvent(event);
        if (event.isCancelled() || item.isEmpty()) return;
        Damageable meta = (Damageable) item.getItemMeta();
        meta.setDamage(meta.getDamage() + event.getDamage());
        item.setItemMeta(meta);
        if (meta.getDamage() >= meta.getMaxDamage()) {
            item.setAmount(0);
            p.sendMessage("<" + item.getType() + " breaks>");
        }
    }

    /** Clicks a slot of the open inventory; a click no handler cancels picks the stack up. */
    private void click(StandInPlayer p, int slot, boolean right) {
        var view = p.getOpenInventory();
        if (view == null) throw new IllegalStateException(p.getName() + " has no inventory open");
        InventoryClickEvent event = new InventoryClickEvent(view, slot, right ? ClickType.RIGHT : ClickType.LEFT);
        server.callEvent(event);
        if (event.isCancelled()) {
            p.sendMessage("<click on slot " + slot + " cancelled>");
        } else if (event.getClickedInventory().getItem(slot) != null && slot < view.getTopInventory().getSize()) {
            p.sendMessage("<takes " + StandInPlayer.describe(view.getTopInventory().getItem(slot)) + ">");
            // The stack simply leaves the slot; in the game it goes onto the player's cursor.
            view.getTopInventory().setItem(slot, null);
        }
    }
}
