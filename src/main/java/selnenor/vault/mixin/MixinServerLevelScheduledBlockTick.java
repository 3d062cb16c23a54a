/*
 * Brackets every scheduled block tick and fluid tick of a server level with
 * MagnetRubbish.beginScheduledTick and endScheduledTick. The level and position are passed in, so
 * MagnetRubbish can tell what runs during a scheduled tick and where.
 */
package selnenor.vault.mixin;

import selnenor.vault.item.magnet.MagnetRubbish;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
public abstract class MixinServerLevelScheduledBlockTick {

    @Inject(method = "tickBlock", at = @At("HEAD"))
    private void beginMagnetRubbishScheduledBlockTick(BlockPos pos, Block block, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not a ServerLevel at
        // compile time; at runtime this object is the ServerLevel.
        MagnetRubbish.beginScheduledTick((ServerLevel) (Object) this, pos);
    }

    @Inject(method = "tickBlock", at = @At("RETURN"))
    private void endMagnetRubbishScheduledBlockTick(BlockPos pos, Block block, CallbackInfo ci) {
        // RETURN fires on each return, pairing this end with the begin at HEAD.
        MagnetRubbish.endScheduledTick();
    }

    @Inject(method = "tickFluid", at = @At("HEAD"))
    private void beginMagnetRubbishScheduledFluidTick(BlockPos pos, Fluid fluid, CallbackInfo ci) {
        MagnetRubbish.beginScheduledTick((ServerLevel) (Object) this, pos);
    }

    @Inject(method = "tickFluid", at = @At("RETURN"))
    private void endMagnetRubbishScheduledFluidTick(BlockPos pos, Fluid fluid, CallbackInfo ci) {
        MagnetRubbish.endScheduledTick();
    }

}
