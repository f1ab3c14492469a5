// Stand-in for Paper's org.bukkit.block.Block.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.util.VoxelShape;

public interface Block {
    Material getType();
    World getWorld();
    int getX();
    int getY();
    int getZ();
    boolean isPassable();
    boolean isLiquid();
    VoxelShape getCollisionShape();
}
