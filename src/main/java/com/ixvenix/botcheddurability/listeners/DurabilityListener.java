package com.ixvenix.botcheddurability.listeners;

import com.ixvenix.botcheddurability.durability.DurabilityManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class DurabilityListener implements Listener {

    private final DurabilityManager durabilityManager;
    private final JavaPlugin plugin;

    // Tick and activity of the player's most recent block break or weapon hit, so a wear event in the same tick can be priced by what they were doing.
    private final Map<UUID, Object[]> lastUse = new HashMap<>();

    public DurabilityListener(DurabilityManager durabilityManager, JavaPlugin plugin) {
        this.durabilityManager = durabilityManager;
        this.plugin = plugin;
    }

    // Replaces vanilla wear on supported items with the plugin's own damage, priced by the activity that caused it.
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onVanillaItemDamage(PlayerItemDamageEvent event) {
        ItemStack item = event.getItem();
        Player player = event.getPlayer();

        // A true result from release lets this vanilla wear through untouched, so it must be
        // checked before the event is cancelled.
        if (durabilityManager.release(item)) return;
        if (!durabilityManager.isSupportedItem(item)) return;

        // Cancelled before the zero check, so even zero-damage vanilla wear on a supported item is
        // suppressed.
        event.setCancelled(true);
        if (event.getDamage() <= 0) return;

        boolean armor = isWornArmor(player, item);
        String category;
        if (armor) {
            category = "armor-hit"; // taking a hit in worn armor is its own activity
        } else {
            Object[] use = lastUse.get(player.getUniqueId());
            // The activity counts only if it was recorded in this same tick. A break at tick 1200
            // followed by wear at tick 1200 is priced as "block-break", but wear at tick 1201 is
            // priced as "vanilla".
            category = (use != null && (int) use[0] == Bukkit.getCurrentTick()) ? (String) use[1] : "vanilla";
        }

        int damage = durabilityManager.getDamageAmount(player, item, category);
        // Vanilla wear is already cancelled, so a non-positive configured amount means the item
        // takes no wear at all.
        if (damage <= 0) return;
        boolean broke = durabilityManager.damageItem(item, damage);
        if (broke) handleItemBreak(player, armor);
    }

    // Records a block break as the player's activity for this tick.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        if (player.getGameMode() == GameMode.CREATIVE) return;
        // MONITOR with ignoreCancelled records only breaks that went through. The {Integer tick,
        // String category} shape is what the casts in onVanillaItemDamage rely on.
        lastUse.put(player.getUniqueId(), new Object[]{Bukkit.getCurrentTick(), "block-break"});
    }

    // Records a hit dealt by a player as the player's activity for this tick.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamageByPlayer(EntityDamageByEntityEvent event) {
        // Only a player who is the direct damager counts. A projectile is its own damager, so a
        // hit by a shot arrow is not recorded here.
        if (!(event.getDamager() instanceof Player player)) return;
        if (player.getGameMode() == GameMode.CREATIVE) return;
        lastUse.put(player.getUniqueId(), new Object[]{Bukkit.getCurrentTick(), "weapon-hit"});
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Drops the entry so the map doesn't keep players who have left.
        lastUse.remove(event.getPlayer().getUniqueId());
    }

    // Must be the actual stack in an armor slot. equals() isn't used on its own: two different pieces can be equal, which would mislabel a tool in the hotbar as armor.
    private static boolean isWornArmor(Player player, ItemStack item) {
        for (ItemStack armor : player.getInventory().getArmorContents()) {
            if (armor == null) continue;
            // Identity match on the worn stack.
            if (armor == item) return true;
            if (armor.equals(item) && isArmorType(item)) return true;
        }
        return false;
    }

    private static boolean isArmorType(ItemStack item) {
        // Decided by material name, so any material following these naming patterns counts as
        // armor.
        String n = item.getType().name();
        return n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS")
                || n.endsWith("_BOOTS") || n.equals("ELYTRA") || n.equals("TURTLE_HELMET") || n.equals("CARVED_PUMPKIN");
    }

    private void handleItemBreak(Player player, boolean armor) {
        if (plugin.getConfig().getBoolean("break.message-player", true)) {
            String messagePath = armor ? "break.armor-message" : "break.item-message";
            String defaultMessage = armor ? "&cA piece of your armor has broken!" : "&cYour item has broken!";
            String message = plugin.getConfig().getString(messagePath, defaultMessage);
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
        }

        if (plugin.getConfig().getBoolean("break.play-sound", true)) {
            String soundName = plugin.getConfig().getString("break.sound", "ENTITY_ITEM_BREAK");
            Sound sound = resolveSound(soundName);
            // An unresolved sound name falls back to the vanilla item-break sound at normal volume
            // and pitch.
            player.playSound(player.getLocation(), sound == null ? Sound.ENTITY_ITEM_BREAK : sound, 1.0f, 1.0f);
        }
    }

    // Looks up a sound by common Bukkit name or namespaced key.
    private Sound resolveSound(String name) {
        if (name == null || name.isBlank()) return null;
        try {
            // Bukkit constant style: "entity_item_break" looks up the field ENTITY_ITEM_BREAK. The
            // instanceof check rejects fields that aren't sounds.
            Field field = Sound.class.getField(name.trim().toUpperCase(Locale.ROOT));
            Object value = field.get(null);
            if (value instanceof Sound sound) return sound;
        } catch (ReflectiveOperationException ignored) {
        }
        // Namespaced style, e.g. "minecraft:entity.item.break". A missing namespace defaults to
        // minecraft, and an unknown key gives null.
        NamespacedKey key = NamespacedKey.fromString(name.trim().toLowerCase(Locale.ROOT));
        if (key == null) return null;
        return Registry.SOUND_EVENT.get(key);
    }
}
