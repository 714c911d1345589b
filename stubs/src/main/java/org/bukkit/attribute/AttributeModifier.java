// Stand-in for Paper's org.bukkit.attribute.AttributeModifier.
package org.bukkit.attribute;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlotGroup;

public record AttributeModifier(NamespacedKey key, double amount, Operation operation, EquipmentSlotGroup slotGroup) {

    public enum Operation { ADD_NUMBER, ADD_SCALAR, MULTIPLY_SCALAR_1 }

    public NamespacedKey getKey() { return key; }

    public double getAmount() { return amount; }

    public Operation getOperation() { return operation; }

    public EquipmentSlotGroup getSlotGroup() { return slotGroup; }
}
