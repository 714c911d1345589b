// Stand-in for Paper's org.bukkit.Material: the materials the plugin, its config.yml and the
// console use, with their max durability, stack size and main-hand attack defaults.
package org.bukkit;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.Locale;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.EquipmentSlotGroup;

public enum Material {
    AIR(0, 0), STONE(0, 64), DIRT(0, 64), GRASS_BLOCK(0, 64), OAK_LOG(0, 64), WATER(0, 0),
    CHEST(0, 64, true), CRAFTING_TABLE(0, 64, true), FURNACE(0, 64, true), OAK_DOOR(0, 64, true),
    LEVER(0, 64, true), ANVIL(0, 64, true),
    EMERALD(0, 64), DIAMOND(0, 64), GOLD_INGOT(0, 64), IRON_INGOT(0, 64), STICK(0, 64),
    BOOK(0, 64), ENCHANTED_BOOK(0, 1), WRITTEN_BOOK(0, 16), BOOKSHELF(0, 64), BARRIER(0, 64),
    ARROW(0, 64), REDSTONE_TORCH(0, 64), BLACK_STAINED_GLASS_PANE(0, 64), CARVED_PUMPKIN(0, 64),
    WOODEN_SWORD(59, 3, -2.4), STONE_SWORD(131, 4, -2.4), IRON_SWORD(250, 5, -2.4),
    GOLDEN_SWORD(32, 3, -2.4), DIAMOND_SWORD(1561, 6, -2.4), NETHERITE_SWORD(2031, 7, -2.4),
    IRON_PICKAXE(250, 3, -2.8), DIAMOND_PICKAXE(1561, 4, -2.8), NETHERITE_PICKAXE(2031, 5, -2.8),
    IRON_AXE(250, 8, -3.1), DIAMOND_AXE(1561, 8, -3.0), NETHERITE_AXE(2031, 9, -3.0),
    IRON_SHOVEL(250, 3.5, -3.0), DIAMOND_SHOVEL(1561, 4.5, -3.0),
    TRIDENT(250, 8, -2.9), BOW(384, 1), SHIELD(336, 1), SHEARS(238, 1), FISHING_ROD(64, 1),
    IRON_HELMET(165, 1), IRON_CHESTPLATE(240, 1), IRON_LEGGINGS(225, 1), IRON_BOOTS(195, 1),
    DIAMOND_HELMET(363, 1), DIAMOND_CHESTPLATE(528, 1), DIAMOND_LEGGINGS(495, 1), DIAMOND_BOOTS(429, 1),
    NETHERITE_HELMET(407, 1), NETHERITE_CHESTPLATE(592, 1), NETHERITE_LEGGINGS(555, 1),
    NETHERITE_BOOTS(481, 1), TURTLE_HELMET(275, 1), ELYTRA(432, 1);

    private final short maxDurability;
    private final int maxStack;
    private final boolean interactable;
    private final double attackBonus;
    private final double speedBonus;
    private final boolean weapon;

    Material(int maxDurability, int maxStack) {
        this(maxDurability, maxStack, false);
    }

    Material(int maxDurability, int maxStack, boolean interactable) {
        this.maxDurability = (short) maxDurability;
        this.maxStack = maxStack;
        this.interactable = interactable;
        this.attackBonus = 0;
        this.speedBonus = 0;
        this.weapon = false;
    }

    /** A weapon or tool: its main-hand attack damage and attack speed modifiers. */
    Material(int maxDurability, double attackBonus, double speedBonus) {
        this.maxDurability = (short) maxDurability;
        this.maxStack = 1;
        this.interactable = false;
        this.attackBonus = attackBonus;
        this.speedBonus = speedBonus;
        this.weapon = true;
    }

    public short getMaxDurability() { return maxDurability; }

    public int getMaxStackSize() { return maxStack; }

    public boolean isItem() { return this != WATER; }

    public boolean isAir() { return this == AIR; }

    public boolean isInteractable() { return interactable; }

    /**
     * Only weapon materials in the HAND slot get modifiers here; in Paper armor pieces also carry
     * armor modifiers for their own slot.
     */
    public Multimap<Attribute, AttributeModifier> getDefaultAttributeModifiers(EquipmentSlot slot) {
        Multimap<Attribute, AttributeModifier> out = ArrayListMultimap.create();
        if (weapon && slot == EquipmentSlot.HAND) {
            out.put(Attribute.ATTACK_DAMAGE, new AttributeModifier(NamespacedKey.minecraft("base_attack_damage"),
                    attackBonus, AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.MAINHAND));
            out.put(Attribute.ATTACK_SPEED, new AttributeModifier(NamespacedKey.minecraft("base_attack_speed"),
                    speedBonus, AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.MAINHAND));
        }
        return out;
    }

    /** The material of that name ("diamond_sword", "minecraft:diamond_sword"), or null. */
    public static Material matchMaterial(String name) {
        // A null name gives null here, where Paper throws IllegalArgumentException; Paper also
        // folds whitespace runs into one underscore and drops non-word characters, which this stub
        // does not.
        if (name == null) return null;
        String n = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
