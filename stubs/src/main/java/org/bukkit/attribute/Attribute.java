// Stand-in for Paper's org.bukkit.attribute.Attribute: the two attack attributes.
package org.bukkit.attribute;

public enum Attribute { ATTACK_DAMAGE, ATTACK_SPEED }
