/*
 * Accessor onto ServerPlayerGameMode; casting an instance to it reads its destroyPos and
 * isDestroyingBlock fields directly.
 */
package selnenor.vault.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayerGameMode;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerPlayerGameMode.class)
public interface AccessorServerPlayerGameMode {

    @Accessor("destroyPos")
    BlockPos getDestroyPos();

    @Accessor("isDestroyingBlock")
    boolean isDestroyingBlock();
}
