/*
 * Exposes ProtoChunk's private "lights" list of block positions through a generated getter on the
 * chunk.
 */
package selnenor.vault.mixin;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.ProtoChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ProtoChunk.class)
public interface ProtoChunkAccessor {

    @Accessor("lights")
    List<BlockPos> getLights();

}
