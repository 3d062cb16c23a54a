/*
 * Renders a royale pillar with its GeckoLib model and, while it holds an item, that item floating
 * and spinning above it. The tile's ticksToConsume value, interpolated between its old and current
 * value by the partial tick, sets how far consumption has progressed on a 40-tick scale. As it
 * counts down, the item sinks and shrinks, and its spin is pushed further ahead.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Quaternion;

import selnenor.vault.block.entity.VaultRoyalePillarTileEntity;
import selnenor.vault.block.model.VaultRoyalePillarModel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib3.renderers.geo.GeoBlockRenderer;

public class VaultRoyalePillarRenderer extends GeoBlockRenderer<VaultRoyalePillarTileEntity> {
   public VaultRoyalePillarRenderer(BlockEntityRendererProvider.Context renderManager) {
      super(renderManager, new VaultRoyalePillarModel());
   }

   public void render(VaultRoyalePillarTileEntity tile, float partialTicks, PoseStack matrixStack, MultiBufferSource buffer, int combinedLight) {
      super.render(tile, partialTicks, matrixStack, buffer, combinedLight);
      // Item drawing is skipped until the tile has a level.
      if (tile.m_58904_() != null) {
         ItemStack itemStack = tile.getHeldItem();
         if (!itemStack.m_41619_()) {
            float lerp = Mth.m_14179_(partialTicks, tile.ticksToConsumeOld, tile.ticksToConsume);
            // At ticksToConsume 40 percentConsumed is 0, and at 0 it is 1; lerp 20 gives 0.5.
            float percentConsumed = 1.0F - lerp / 40.0F;
            matrixStack.m_85836_();
            // The height is 1.5 - p³ and the scale is (1 - p²) * 0.4 + 0.1. At p = 0 the item sits
            // at 1.5 with scale 0.5, at p = 0.5 it sits at 1.375 with scale 0.4, and at p = 1 it
            // sits at 0.5 with scale 0.1.
            this.renderItem(
               matrixStack,
               buffer,
               combinedLight,
               1.5F - percentConsumed * percentConsumed * percentConsumed,
               (1.0F - percentConsumed * percentConsumed) * 0.4F + 0.1F,
               itemStack,
               tile,
               partialTicks
            );
            matrixStack.m_85849_();
         }
      }
   }

   private void renderItem(PoseStack matrixStack, MultiBufferSource buffer, int lightLevel, float yOffset, float scale, ItemStack itemStack, VaultRoyalePillarTileEntity tile, float partialTicks) {
      Minecraft minecraft = Minecraft.m_91087_();
      matrixStack.m_85836_();
      // The item is centred over the block horizontally; the translation is applied before the
      // scale, so the offsets are in block units.
      matrixStack.m_85837_(0.5, yOffset, 0.5);
      matrixStack.m_85841_(scale, scale, scale);
      float lerp = Mth.m_14179_(partialTicks, tile.ticksToConsumeOld, tile.ticksToConsume);
      // This term is 0 at lerp 40 and grows to 1600 at lerp 0, so consumption advances the spin
      // angle on top of the wall-clock turn.
      float ticksToConsumedAnimated = (40.0F - lerp) * (40.0F - lerp);
      // The operators group as ((-10 * t) % 360) * π/180, giving a turn of 10 degrees per second
      // in the negative direction. At lerp 0 the added 1600 / 25 = 64 seconds shifts the angle by
      // 640 degrees.
      double rotation = -10.0 * (System.currentTimeMillis() / 1000.0 + (double)(ticksToConsumedAnimated / 25.0F)) % 360.0 * (Math.PI / 180.0);
      // The angle is applied about the Y axis only, so the item turns in place about a vertical
      // line.
      matrixStack.m_85845_(Quaternion.m_175228_(0.0F, (float)rotation, 0.0F));
      BakedModel bakedModel = minecraft.m_91291_().m_174264_(itemStack, null, null, 0);
      minecraft.m_91291_().m_115143_(itemStack, ItemTransforms.TransformType.FIXED, true, matrixStack, buffer, lightLevel, OverlayTexture.f_118083_, bakedModel);
      matrixStack.m_85849_();
   }
}
