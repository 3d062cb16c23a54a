/*
 * Forces the Xaero minimap writer's ignoreWorld check to return true for any level that
 * IntegrationXaero marks as turned off. Other levels fall through to Xaero's own check, because no
 * return value is set for them.
 */
package selnenor.vault.integration.mixin;

import selnenor.vault.integration.IntegrationXaero;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xaero.common.minimap.write.MinimapWriter;

/**
 * Makes Xaero's minimap writer ignore any level in which Xaero is turned off.
 */
@Mixin(value = MinimapWriter.class, remap = false)
public class MixinXaeroMinimapWriter {
    @Inject(
            method = "ignoreWorld",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void ignoreVaultHuntersDimensions(Level world,
                                              CallbackInfoReturnable<Boolean> cir) {
        if (IntegrationXaero.isTurnedOffIn(world)) {
            // Setting the value here ends the original method before its body runs.
            cir.setReturnValue(true);
        }
    }
}
