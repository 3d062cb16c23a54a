/*
 * Draws a crate block entity with a baked model chosen from the crate's bounty kind, not from its
 * block state, so one block can show different looks. The block renderer is taken from the
 * provider context at construction. Each frame the block state is checked to still hold a
 * BountyCrateBlock before the kind-specific model is looked up and drawn.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.block.BountyCrateBlock;
import selnenor.vault.block.entity.VaultCrateTileEntity;
import selnenor.vault.block.item.BountyCrateBlockItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.EmptyModelData;

public class BountyCrateRenderer implements BlockEntityRenderer<VaultCrateTileEntity> {

    public BountyCrateRenderer(BlockEntityRendererProvider.Context context) {
        this.blockRenderer = context.m_173584_();
    }

    private final BlockRenderDispatcher blockRenderer;

    @Override
    public void m_6922_(VaultCrateTileEntity crate, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        BlockState blockstate = crate.m_58900_();
        // Nothing is drawn when the state at this tile's position holds some other block.
        if (!(blockstate.m_60734_() instanceof BountyCrateBlock))
            return;
        Minecraft mc = Minecraft.m_91087_();

        BakedModel model = mc.m_91304_().m_119422_(BountyCrateBlockItem.getModelFor(crate.getBountyCrateKind()));

        // The block state still picks the render layer and is passed to the model call, but the
        // geometry comes from the kind-specific model; the three 1s give an untinted color and no
        // model data is supplied.
        this.blockRenderer.m_110937_().renderModel(poseStack.m_85850_(), bufferSource.m_6299_(ItemBlockRenderTypes.m_109284_(blockstate, false)),
                blockstate, model, 1, 1, 1, packedLight, packedOverlay, EmptyModelData.INSTANCE);
    }
}
