/*
 * Reports every tick scheduled in a level to MagnetRubbish by passing along the tick's
 * f_193377_().
 */
package selnenor.vault.mixin;

import selnenor.vault.item.magnet.MagnetRubbish;

import net.minecraft.world.ticks.LevelTicks;
import net.minecraft.world.ticks.ScheduledTick;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelTicks.class)
public abstract class MixinLevelTicksSchedule {

    /**
     * The hook sits at HEAD and never cancels, so the notice comes before the tick is queued and
     * scheduling always goes on.
     */
    @Inject(method = "schedule", at = @At("HEAD"))
    private void rememberMagnetRubbishPop(ScheduledTick<?> scheduledTick, CallbackInfo ci) {
        MagnetRubbish.onTickScheduled(scheduledTick.f_193377_());
    }

}
