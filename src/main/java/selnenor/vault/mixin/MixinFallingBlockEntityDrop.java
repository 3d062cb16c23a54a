/*
 * Gives falling block entities a nullable magnetRubbishBreakerId UUID through
 * MagnetRubbishCauseHolder. Each tick is bracketed by MagnetRubbish calls, beginFallingBlockTick
 * at the head and endFallingBlockTick on return, so MagnetRubbish sees the start and end of every
 * tick of this entity.
 */
package selnenor.vault.mixin;

import selnenor.vault.item.magnet.MagnetRubbish;
import selnenor.vault.item.magnet.MagnetRubbishCauseHolder;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.item.FallingBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FallingBlockEntity.class)
public abstract class MixinFallingBlockEntityDrop implements MagnetRubbishCauseHolder {
    /**
     * Null until setMagnetRubbishBreakerId is called; nothing in these hooks assigns it.
     */
    @Unique
    @Nullable
    private UUID magnetRubbishBreakerId;

    @Override
    @Nullable
    public UUID getMagnetRubbishBreakerId() {
        return this.magnetRubbishBreakerId;
    }

    @Override
    public void setMagnetRubbishBreakerId(UUID magnetRubbishBreakerId) {
        this.magnetRubbishBreakerId = magnetRubbishBreakerId;
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void beginMagnetRubbishFallingBlockTick(CallbackInfo callback) {
        MagnetRubbish.beginFallingBlockTick((FallingBlockEntity) (Object) this);
    }

    /**
     * Fires only on a normal return; an exception in tick skips the end call.
     */
    @Inject(method = "tick", at = @At("RETURN"))
    private void endMagnetRubbishFallingBlockTick(CallbackInfo callback) {
        MagnetRubbish.endFallingBlockTick((FallingBlockEntity) (Object) this);
    }
}
