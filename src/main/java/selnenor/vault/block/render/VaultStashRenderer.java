/*
 * Renders a placed vault stash as the same look model its item uses, turned to match the block's
 * facing and tinted by the stash's shown tint. Rendering happens only while the block at the
 * entity's position is still a stash block, since FACING is read from that state. The model is
 * fetched from the model manager by the location that shownModel picks. It is then drawn through
 * the block model renderer into the render type of the block state.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.block.VaultStashBlock;
import selnenor.vault.block.entity.VaultStashTileEntity;
import selnenor.vault.stash.StashLooks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.EmptyModelData;

public class VaultStashRenderer implements BlockEntityRenderer<VaultStashTileEntity> {
   private static final float CENTER = 0.5F;
   private static final float NORTH_FACING_MODEL_TURN = 180.0F;
   private final BlockRenderDispatcher blockRenderer;

   public VaultStashRenderer(BlockEntityRendererProvider.Context context) {
      this.blockRenderer = context.m_173584_();
   }

   public void m_6922_(VaultStashTileEntity crate, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
      BlockState state = crate.m_58900_();
      // A state from another block would not carry FACING, so nothing is drawn for it.
      if (state.m_60734_() instanceof VaultStashBlock) {
         VaultStashItemRenderer.ShownModel shown = VaultStashItemRenderer.shownModel(
            crate.getLook(StashLooks.Kind.MODEL), crate.getShownTint()
         );
         BakedModel model = Minecraft.m_91087_().m_91304_().m_119422_(shown.location());
         int tint = shown.tint();
         poseStack.m_85836_();
         // Moving to the block's centre, rotating, then moving back makes the turn pivot on the
         // block's vertical centre line rather than its corner.
         poseStack.m_85837_(0.5, 0.0, 0.5);
         // The Y rotation is -(180 + facing yaw), with yaw 0 for south, 90 for west, 180 for north
         // and 270 for east. North gets -360° (no visible turn), south -180°, east -450° (that is,
         // -90°) and west -270°.
         poseStack.m_85845_(Vector3f.f_122225_.m_122240_(-(180.0F + state.m_61143_(VaultStashBlock.FACING).m_122435_())));
         poseStack.m_85837_(-0.5, 0.0, -0.5);
         this.blockRenderer
            .m_110937_()
            .renderModel(
               poseStack.m_85850_(),
               bufferSource.m_6299_(ItemBlockRenderTypes.m_109284_(state, false)),
               state,
               model,
               (tint >> 16 & 0xFF) / 255.0F,
               (tint >> 8 & 0xFF) / 255.0F,
               (tint & 0xFF) / 255.0F,
               packedLight,
               packedOverlay,
               EmptyModelData.INSTANCE
            );
         poseStack.m_85849_();
      }
   }
}
