/*
 * Hooks the item renderer at several points and forwards each to the mod's renderers. The world
 * render gets the glow and glint before its pose is popped. renderStatic is bracketed so a holder
 * is set while it runs. GUI item renders get a glint after drawing and decorations before drawing.
 */
package selnenor.vault.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.render.charm.GreedyCharmSlotDecorations;
import selnenor.vault.client.render.drip.DripGlowRenderer;
import selnenor.vault.item.render.glint.GlintRenderer;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The mod's looks on rendered items: the drip glow and a custom glint over the item model (in the model's pose),
 * with the holding entity known while a held item renders, and in the GUI a custom glint over the item and a greedy
 * charm's slot decorations.
 */
@Mixin(ItemRenderer.class)
public class MixinItemRendererVaultLooks {

    /**
     * This is shadowed so the slot decorations receive the renderer's own value of this field at
     * the time of each call.
     */
    @Shadow public float f_115093_;

    /**
     * The injection sits at the popPose call, so both renderers draw while the item model's
     * transform is still on the stack.
     */
    @Inject(method = "render", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;popPose()V"))
    private void theVault$afterItemModel(ItemStack stack, ItemTransforms.TransformType transformType, boolean leftHand, PoseStack poseStack,
                                         MultiBufferSource buffer, int packedLight, int packedOverlay, BakedModel model, CallbackInfo ci) {
        DripGlowRenderer.renderAfterItem(stack, transformType, leftHand, poseStack, buffer, model);
        // The GUI case is left out here because theVault$guiGlint draws the GUI glint itself.
        if (transformType != ItemTransforms.TransformType.GUI) {
            GlintRenderer.INSTANCE.renderCustomGlintWorld(stack, poseStack, buffer, packedLight, packedOverlay, model);
        }
    }

    /**
     * HEAD and RETURN bracket renderStatic, so the holder, which may be null, is known during the
     * item render inside it and cleared once it returns.
     */
    @Inject(method = "renderStatic", at = @At("HEAD"))
    private void theVault$beginHolder(@Nullable LivingEntity entity, ItemStack stack, ItemTransforms.TransformType transformType, boolean leftHand,
                                      PoseStack poseStack, MultiBufferSource buffer, @Nullable Level level, int packedLight, int packedOverlay,
                                      int seed, CallbackInfo ci) {
        DripGlowRenderer.beginHolder(entity);
    }

    @Inject(method = "renderStatic", at = @At("RETURN"))
    private void theVault$endHolder(@Nullable LivingEntity entity, ItemStack stack, ItemTransforms.TransformType transformType, boolean leftHand,
                                    PoseStack poseStack, MultiBufferSource buffer, @Nullable Level level, int packedLight, int packedOverlay,
                                    int seed, CallbackInfo ci) {
        DripGlowRenderer.endHolder();
    }

    @Inject(method = "renderGuiItem(Lnet/minecraft/world/item/ItemStack;IILnet/minecraft/client/resources/model/BakedModel;)V", at = @At("TAIL"))
    private void theVault$guiGlint(ItemStack stack, int x, int y, BakedModel model, CallbackInfo ci) {
        // No pose stack or buffer is passed, only the slot's screen x and y, so this glint is
        // placed by GUI coordinates rather than by a model pose.
        GlintRenderer.INSTANCE.renderCustomGlint(stack, null, null, 15728880, OverlayTexture.f_118083_, x, y, true);
    }

    @Inject(method = "renderGuiItemDecorations", at = @At("HEAD"))
    private void theVault$slotDecorations(Font font, ItemStack stack, int x, int y, @Nullable String text, CallbackInfo ci) {
        // At HEAD these decorations draw before vanilla's own slot decorations for the stack.
        GreedyCharmSlotDecorations.renderUnder(stack, x, y, this.f_115093_);
    }
}
