package selnenor.vault.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * A block position in a given dimension.
 */
public record DimensionPos(ResourceKey<Level> dimension, BlockPos pos) {
}
