// Stand-in for Paper's org.bukkit.Sound: the sounds the plugin and its config name.
package org.bukkit;

import java.util.Locale;

public enum Sound {
    ENTITY_ITEM_BREAK, BLOCK_ENCHANTMENT_TABLE_USE, BLOCK_ANVIL_USE, ENTITY_PLAYER_LEVELUP;

    /** The sound's registry key, e.g. minecraft:entity.item.break. */
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT).replace('_', '.'));
    }
}
