/*
 * Invoker interface onto LevelChunk: casting a chunk to it lets other code call its
 * updateBlockEntityTicker and isInLevel methods.
 */
package selnenor.vault.mixin;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LevelChunk.class)
public interface AccessorLevelChunk {
    
    @Invoker
    <T extends BlockEntity> void callUpdateBlockEntityTicker(T blockEntity);
    
    @Invoker
    boolean callIsInLevel();
}
