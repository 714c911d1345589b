// Stand-in for Paper's org.bukkit.block.Block: a block of one material.
package org.bukkit.block;

import org.bukkit.Material;

public record Block(Material type) {
    public Material getType() { return type; }
}
