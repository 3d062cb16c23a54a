/*
 * Mixin accessor that lets other code set a chunk's unsaved flag directly.
 */
package selnenor.vault.mixin;

import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChunkAccess.class)
public interface AccessorChunkAccess {
    @Accessor
    void setUnsaved(boolean unsaved);
}
