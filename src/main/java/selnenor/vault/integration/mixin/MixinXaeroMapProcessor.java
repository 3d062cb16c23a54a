/*
 * Forces the Xaero world map's ignoreWorld check to return true for any level that
 * IntegrationXaero marks as turned off. For other levels no return value is set, so Xaero's own
 * logic decides.
 */
package selnenor.vault.integration.mixin;

import selnenor.vault.integration.IntegrationXaero;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xaero.map.MapProcessor;

/**
 * Makes Xaero's world map ignore any level in which Xaero is turned off.
 */
@Mixin(value = MapProcessor.class, remap = false)
public class MixinXaeroMapProcessor {
    @Inject(
            method = "ignoreWorld",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void ignoreVaultHuntersDimensions(Level world,
                                              CallbackInfoReturnable<Boolean> cir) {
        if (IntegrationXaero.isTurnedOffIn(world)) {
            // Setting a return value on a cancellable callback also skips the rest of the original
            // method.
            cir.setReturnValue(true);
        }
    }
}
