/*
 * Applies a plugin enchant book held in the main hand to the item in the offhand when the player
 * right-clicks. EnchantBookManager identifies the book and reads its type and level, and
 * DurabilityManager checks the target and reads and writes its Reinforced or Fortified level. A
 * book is only used up when it raises that level, and the player gets a chat message for each
 * outcome.
 */
package com.ixvenix.botcheddurability.books;

import com.ixvenix.botcheddurability.durability.DurabilityManager;

import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class EnchantBookListener implements Listener {

    private final EnchantBookManager enchantBookManager;
    private final DurabilityManager durabilityManager;

    public EnchantBookListener(EnchantBookManager enchantBookManager, DurabilityManager durabilityManager) {
        this.enchantBookManager = enchantBookManager;
        this.durabilityManager = durabilityManager;
    }

    @EventHandler
    public void onBookApply(PlayerInteractEvent event) {
        // Bukkit fires this event once for each hand, so ignoring the offhand call stops one click
        // from being handled twice.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        Player player = event.getPlayer();
        ItemStack book = player.getInventory().getItemInMainHand();
        ItemStack target = player.getInventory().getItemInOffHand();

        if (!enchantBookManager.isEnchantBook(book)) {
            return;
        }

        // Cancelled as soon as the main-hand item is a recognised book, so the normal right-click
        // does not happen even when the steps below refuse to apply it.
        event.setCancelled(true);

        if (target == null || target.getType().isAir()) {
            player.sendMessage(ChatColor.RED + "Hold a BotchedDurability item in your offhand.");
            return;
        }

        if (!durabilityManager.isSupportedItem(target)) {
            player.sendMessage(ChatColor.RED + "That item cannot use BotchedDurability enchant books.");
            return;
        }

        String type = enchantBookManager.getBookType(book);
        int level = enchantBookManager.getBookLevel(book);

        // Either value comes back empty when the book tags are unreadable: getBookType gives null
        // and getBookLevel gives 0.
        if (type == null || level <= 0) {
            player.sendMessage(ChatColor.RED + "Invalid enchant book.");
            return;
        }

        // Types are compared case-insensitively, and a type that is neither value passes through
        // both branches with no message.
        if (type.equalsIgnoreCase("reinforced")) {
            int currentLevel = durabilityManager.getReinforcedLevel(target);

            // Books can only raise a level. An item at Reinforced 3 rejects a level 2 or 3 book,
            // and the book is kept.
            if (currentLevel >= level) {
                player.sendMessage(ChatColor.RED + "That item already has Reinforced " + currentLevel + " or higher.");
                return;
            }

            durabilityManager.setReinforcedLevel(target, level);
            consumeBook(book);

            player.sendMessage(ChatColor.GREEN + "Applied Reinforced " + level + " to your item.");
            player.playSound(player.getLocation(), Sound.BLOCK_ENCHANTMENT_TABLE_USE, 1.0f, 1.0f);
            return;
        }

        if (type.equalsIgnoreCase("fortified")) {
            int currentLevel = durabilityManager.getFortifiedLevel(target);

            if (currentLevel >= level) {
                player.sendMessage(ChatColor.RED + "That item already has Fortified " + currentLevel + " or higher.");
                return;
            }

            durabilityManager.setFortifiedLevel(target, level);
            consumeBook(book);

            player.sendMessage(ChatColor.GREEN + "Applied Fortified " + level + " to your item.");
            player.playSound(player.getLocation(), Sound.BLOCK_ENCHANTMENT_TABLE_USE, 1.0f, 1.0f);
        }
    }

    /**
     * Lowers the held stack's amount by one, so a stack of 3 becomes 2. An amount of one or less
     * is set to zero, which empties the stack.
     */
    private void consumeBook(ItemStack book) {
        if (book.getAmount() <= 1) {
            book.setAmount(0);
        } else {
            book.setAmount(book.getAmount() - 1);
        }
    }
}
