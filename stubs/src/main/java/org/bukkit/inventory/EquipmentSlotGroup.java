// Stand-in for Paper's org.bukkit.inventory.EquipmentSlotGroup.
package org.bukkit.inventory;

public enum EquipmentSlotGroup { ANY, MAINHAND, OFFHAND, HAND, FEET, LEGS, CHEST, HEAD, ARMOR }
