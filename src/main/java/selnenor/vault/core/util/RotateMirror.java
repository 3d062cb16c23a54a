/*
 * Pairs a block Rotation with a Mirror; RotNorm converts to and from this pair.
 */
package selnenor.vault.core.util;

import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

public record RotateMirror(Rotation rotation, Mirror mirror) {
}
