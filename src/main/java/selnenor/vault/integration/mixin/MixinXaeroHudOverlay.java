/*
 * Cancels Xaero's overlay-rendering client event handler at its start whenever IntegrationXaero
 * reports Xaero turned off for the local player, so no minimap HUD is drawn that frame. Otherwise
 * the handler runs unchanged.
 */
package selnenor.vault.integration.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.integration.IntegrationXaero;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xaero.common.events.ModClientEvents;

/**
 * Suppresses Xaero's minimap HUD overlay while Xaero is turned off for the local player.
 */
@Mixin(value = ModClientEvents.class, remap = false)
public class MixinXaeroHudOverlay {
    @Inject(
            method = "handleRenderModOverlay",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void hideHudInVaultHuntersDimensions(PoseStack ps, float partialTicks, CallbackInfo ci) {
        // The check runs on every call, so the HUD comes back on the first frame after the flag
        // clears.
        if (IntegrationXaero.isTurnedOffForLocalPlayer()) {
            ci.cancel();
        }
    }
}
