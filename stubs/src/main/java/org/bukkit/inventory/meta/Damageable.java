// Stand-in for Paper's org.bukkit.inventory.meta.Damageable.
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
    boolean hasDamage();

    int getDamage();

    void setDamage(int damage);

    boolean hasMaxDamage();

    int getMaxDamage();
}
