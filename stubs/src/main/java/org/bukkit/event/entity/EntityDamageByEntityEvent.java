// Stand-in for Paper's org.bukkit.event.entity.EntityDamageByEntityEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

public class EntityDamageByEntityEvent extends CancellableEvent {
    private final Entity damager;

    /**
     * Only the damager, unlike Paper's event.
     */
    public EntityDamageByEntityEvent(Entity damager) {
        this.damager = damager;
    }

    public Entity getDamager() { return damager; }
}
