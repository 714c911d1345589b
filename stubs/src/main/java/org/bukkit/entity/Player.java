// Stand-in for Paper's org.bukkit.entity.Player: the members the plugin calls.
package org.bukkit.entity;

import java.util.List;

import net.kyori.adventure.inventory.Book;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.MetadataValue;

public interface Player extends Entity, CommandSender, OfflinePlayer {
    @Override
    String getName();

    PlayerInventory getInventory();

    boolean isPermissionSet(String permission);

    Location getLocation();

    World getWorld();

    GameMode getGameMode();

    boolean isSneaking();

    void playSound(Location location, Sound sound, float volume, float pitch);

    void openBook(Book book);

    void openInventory(Inventory inventory);

    void closeInventory();

    List<MetadataValue> getMetadata(String key);
}
