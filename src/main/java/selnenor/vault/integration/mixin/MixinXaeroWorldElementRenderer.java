/*
 * Cancels Xaero's in-world minimap element render pass at its start while IntegrationXaero reports
 * Xaero turned off for the local player. The decision depends only on that player state. None of
 * the render arguments, including the map dimension, are consulted.
 */
package selnenor.vault.integration.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.integration.IntegrationXaero;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xaero.hud.minimap.element.render.world.MinimapElementWorldRendererHandler;

/**
 * Skips rendering Xaero's in-world minimap elements while Xaero is turned off for the local player.
 */
@Mixin(value = MinimapElementWorldRendererHandler.class, remap = false)
public class MixinXaeroWorldElementRenderer {
    @Inject(
            method = "render",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void hideWorldElementsInVaultHuntersDimensions(PoseStack pose,
                                                           Vec3 startVec,
                                                           float partialTick,
                                                           RenderTarget fboInput,
                                                           double fboCoordinateScale,
                                                           ResourceKey<Level> mapDimension,
                                                           CallbackInfo ci) {
        if (IntegrationXaero.isTurnedOffForLocalPlayer()) {
            ci.cancel();
        }
    }
}
