/*
 * This is a mixin into the armour layer that hooks its per-piece draw. Each armour piece of a
 * wearer then hands its wearer, slot, model, pose stack and buffers to the drip glow renderer.
 */
package selnenor.vault.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.render.drip.DripGlowRenderer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Worn armour gets its drip glow right after each piece is drawn, over the piece's model posed as the wearer.
 */
@Mixin(HumanoidArmorLayer.class)
public class MixinHumanoidArmorLayerDripGlow {

    /**
     * At TAIL the piece is already drawn, so the glow lands over it in the same pose. packedLight
     * is not passed on.
     */
    @Inject(method = "renderArmorPiece", at = @At("TAIL"))
    private void theVault$dripGlow(PoseStack poseStack, MultiBufferSource buffer, LivingEntity wearer, EquipmentSlot slot,
                                   int packedLight, HumanoidModel<?> posedModel, CallbackInfo ci) {
        DripGlowRenderer.renderAfterArmourPiece(wearer, slot, posedModel, poseStack, buffer);
    }
}
