// Stand-in for Paper's org.bukkit.event.player.PlayerInteractEvent: cancelling denies both the
// block and the item use.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final ItemStack item;
    private final Block clickedBlock;
    private final EquipmentSlot hand;
    /**
     * Starts at DEFAULT here; Bukkit starts it at ALLOW, or DENY when no block was clicked, so
     * there an air click already reads as cancelled.
     */
    private Result useBlock = Result.DEFAULT;
    private Result useItem = Result.DEFAULT;

    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clickedBlock, EquipmentSlot hand) {
        super(player);
        this.action = action;
        this.item = item;
        this.clickedBlock = clickedBlock;
        this.hand = hand;
    }

    public Action getAction() { return action; }

    /** The stack in the hand that fired this event, or null when that hand is empty. */
    public ItemStack getItem() { return item; }

    public Block getClickedBlock() { return clickedBlock; }

    public EquipmentSlot getHand() { return hand; }

    public void setUseItemInHand(Result result) { useItem = result; }

    @Override
    public boolean isCancelled() { return useBlock == Result.DENY; }

    @Override
    public void setCancelled(boolean cancel) {
        useBlock = cancel ? Result.DENY : useBlock == Result.DENY ? Result.DEFAULT : useBlock;
        useItem = cancel ? Result.DENY : useItem == Result.DENY ? Result.DEFAULT : useItem;
    }
}
