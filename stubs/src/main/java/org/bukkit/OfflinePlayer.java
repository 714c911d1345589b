// Stand-in for Paper's org.bukkit.OfflinePlayer.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    boolean hasPlayedBefore();

    /** The online player, or null. */
    Player getPlayer();
}
