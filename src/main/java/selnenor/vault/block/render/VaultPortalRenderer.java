/*
 * Draws a vault portal block entity either through a separate surface layer or as its baked block
 * model tinted by crystal data. When the modern portal style option is selected, the block state
 * qualifies for that look and the tile carries crystal data, drawing is handed to the surface
 * layer and the block model is skipped. In every other case the model is rendered with an RGB tint
 * taken from the crystal's model colour at the current animation time, or white when the tile has
 * no data.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.block.entity.VaultPortalTileEntity;
import selnenor.vault.client.particles.EffectStyle;
import selnenor.vault.client.render.portal.VaultPortalExtent;
import selnenor.vault.client.render.portal.VaultPortalSurfaceLayer;
import selnenor.vault.client.util.ClientScheduler;
import selnenor.vault.init.ModOptions;
import selnenor.vault.item.crystal.CrystalData;

import java.util.Optional;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.EmptyModelData;

public class VaultPortalRenderer implements BlockEntityRenderer<VaultPortalTileEntity> {
   private final BlockRenderDispatcher blockRenderer;

   public VaultPortalRenderer(BlockEntityRendererProvider.Context context) {
      this.blockRenderer = context.m_173584_();
   }

   public void m_6922_(VaultPortalTileEntity tile, float partialTick, PoseStack matrixStack, MultiBufferSource buffers, int packedLight, int packedOverlay) {
      BlockState state = tile.m_58900_();
      if (ModOptions.PORTAL_STYLE.getValue() == EffectStyle.MODERN && VaultPortalExtent.usesModernLook(state)) {
         Optional<CrystalData> crystal = tile.getData();
         if (crystal.isPresent()) {
            // Returning here keeps the tinted block model from also being drawn under the surface
            // layer for this frame.
            VaultPortalSurfaceLayer.drawThisFrame(tile, crystal.get());
            return;
         }
      }

      BakedModel bakedmodel = this.blockRenderer.m_110910_(state);
      // Adding the partial tick to the client tick gives a fractional time, so the colour animates
      // smoothly between ticks instead of stepping once per tick.
      int color = tile.getData()
         .map(data -> data.getModel().getBlockColor(data, ClientScheduler.INSTANCE.getTick() + partialTick))
         .orElse(16777215);
      // Each channel is an 8-bit field scaled to 0..1; for example, 0xFF8000 gives r = 1.0, g ≈
      // 0.502 and b = 0.0.
      float r = (color >> 16 & 0xFF) / 255.0F;
      float g = (color >> 8 & 0xFF) / 255.0F;
      float b = (color & 0xFF) / 255.0F;
      VertexConsumer buf = buffers.m_6299_(ItemBlockRenderTypes.m_109284_(state, false));
      this.blockRenderer.m_110937_().renderModel(matrixStack.m_85850_(), buf, state, bakedmodel, r, g, b, packedLight, packedOverlay, EmptyModelData.INSTANCE);
   }
}
