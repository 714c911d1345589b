package com.ixvenix.botcheddurability.damage;

import com.ixvenix.botcheddurability.durability.DurabilityManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps the items players carry in line with the configured damage: every stack is synced when
 * its owner joins, and on enable, /bd reload and /bd damage cleardefault.
 */
public class DamageListener implements Listener {

    private final DamageManager damageManager;
    private final JavaPlugin plugin;
    private final DurabilityManager durabilityManager;

    public DamageListener(DamageManager damageManager, JavaPlugin plugin, DurabilityManager durabilityManager) {
        this.damageManager = damageManager;
        this.plugin = plugin;
        this.durabilityManager = durabilityManager;
    }

    /** Syncs each stack's damage with the config; a sibling plugin's item also drops our durability data. */
    public void syncInventory(Player player) {
        for (ItemStack stack : player.getInventory().getContents()) {
            if (stack == null) continue;
            durabilityManager.release(stack);
            damageManager.sync(stack);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Runs on the next tick, once the player's inventory is loaded.
        Bukkit.getScheduler().runTask(plugin, () -> syncInventory(player));
    }
}
