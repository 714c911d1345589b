// Stand-in for Paper's org.bukkit.entity.Entity.
package org.bukkit.entity;

import java.util.UUID;

public interface Entity {
    UUID getUniqueId();

    String getName();
}
