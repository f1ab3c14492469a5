// Stand-in for Paper's org.bukkit.util.VoxelShape: a block's collision boxes, relative to the block.
package org.bukkit.util;

import java.util.Collection;

public interface VoxelShape {
    Collection<BoundingBox> getBoundingBoxes();
}
