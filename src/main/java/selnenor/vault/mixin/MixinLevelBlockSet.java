/*
 * Fires CommonEvents.BLOCK_SET twice around every call of the level's m_6933_ method. The HEAD
 * call runs before the method body and the RETURN call runs as it returns. Both calls pass the
 * same level, position, requested state and flags, and only the Type tag tells them apart, so
 * listeners pair them by that tag. The recursion count is not passed on.
 */
package selnenor.vault.mixin;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.BlockSetEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Brackets every block state set in a level with BLOCK_SET: HEAD before the change, RETURN after
 * it (on each return, whether or not the state changed).
 */
@Mixin(Level.class)
public abstract class MixinLevelBlockSet {

    @Inject(method = "m_6933_(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z", at = @At("HEAD"))
    private void onBlockSetHead(BlockPos pos, BlockState state, int flags, int recursionLeft, CallbackInfoReturnable<Boolean> cir) {
        // The cast through Object hands over the Level this mixin is merged into; state is the
        // requested state, not what the level ends up holding.
        CommonEvents.BLOCK_SET.invoke((Level) (Object) this, pos, state, flags, BlockSetEvent.Type.HEAD);
    }

    @Inject(method = "m_6933_(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z", at = @At("RETURN"))
    private void onBlockSetReturn(BlockPos pos, BlockState state, int flags, int recursionLeft, CallbackInfoReturnable<Boolean> cir) {
        CommonEvents.BLOCK_SET.invoke((Level) (Object) this, pos, state, flags, BlockSetEvent.Type.RETURN);
    }
}
