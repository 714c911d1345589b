// Stand-in for Paper's org.bukkit.inventory.meta.ItemMeta: the members the plugin calls.
package org.bukkit.inventory.meta;

import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta {
    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    void displayName(Component name);

    boolean hasLore();

    List<String> getLore();

    void setLore(List<String> lore);

    void lore(List<? extends Component> lore);

    boolean hasCustomModelData();

    int getCustomModelData();

    void setCustomModelData(Integer data);

    PersistentDataContainer getPersistentDataContainer();

    boolean hasAttributeModifiers();

    /** A copy, or null when the item carries none. */
    Multimap<Attribute, AttributeModifier> getAttributeModifiers();

    Collection<AttributeModifier> getAttributeModifiers(Attribute attribute);

    boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier);

    boolean removeAttributeModifier(Attribute attribute);

    void setAttributeModifiers(Multimap<Attribute, AttributeModifier> modifiers);

    void addItemFlags(ItemFlag... flags);

    boolean isHideTooltip();

    void setHideTooltip(boolean hide);

    void setItemModel(NamespacedKey model);

    void setEnchantmentGlintOverride(Boolean glint);
}
