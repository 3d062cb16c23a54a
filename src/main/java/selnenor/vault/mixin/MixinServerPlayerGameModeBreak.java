/*
 * Opens a break frame in MagnetRubbish at the start of each m_9280_ call on a player's game mode,
 * and closes it when the call returns. The frame is opened with the player this game mode belongs
 * to, so anything spawned between the two calls is judged against that breaker.
 */
package selnenor.vault.mixin;

import selnenor.vault.item.magnet.MagnetRubbish;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Brackets a player's finished block break with a magnet break frame, so the drops it spawns are
 * judged against the breaker (MagnetRubbish).
 */
@Mixin(ServerPlayerGameMode.class)
public abstract class MixinServerPlayerGameModeBreak {

    /**
     * A shadow of the game mode's own player field; it is read at HEAD so the frame names the
     * breaker.
     */
    @Shadow
    @Final
    protected ServerPlayer f_9245_;

    @Inject(method = "m_9280_(Lnet/minecraft/core/BlockPos;)Z", at = @At("HEAD"))
    private void openBreakFrame(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        MagnetRubbish.beginPlayerBreak(this.f_9245_, pos);
    }

    @Inject(method = "m_9280_(Lnet/minecraft/core/BlockPos;)Z", at = @At("RETURN"))
    private void closeBreakFrame(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        // endPlayerBreak takes no position or player, so it closes whatever frame the matching
        // head call opened.
        MagnetRubbish.endPlayerBreak();
    }
}
