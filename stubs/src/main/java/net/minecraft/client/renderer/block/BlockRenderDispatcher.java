// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.block.BlockRenderDispatcher (only what the mod uses).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.EmptyModelData;
import net.minecraftforge.client.model.data.IModelData;

public class BlockRenderDispatcher {
    private final BlockModelShaper blockModelShaper;
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    public BlockRenderDispatcher(BlockModelShaper blockModelShaper) {
        this.blockModelShaper = blockModelShaper;
    }

    public ModelBlockRenderer m_110937_() {
        return this.modelRenderer;
    }

    public BakedModel m_110910_(BlockState state) {
        return this.blockModelShaper.m_110893_(state);
    }

    public void m_110912_(BlockState state, PoseStack poseStack, MultiBufferSource buffer, int packedLight, int packedOverlay) {
        this.renderSingleBlock(state, poseStack, buffer, packedLight, packedOverlay, EmptyModelData.INSTANCE);
    }

    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                                  int packedOverlay, IModelData modelData) {
        // Only MODEL shapes draw, always untinted at 1,1,1; Minecraft also tints from block
        // colours and draws ENTITYBLOCK_ANIMATED shapes through the item renderer.
        if (state.m_60799_() == RenderShape.MODEL) {
            this.modelRenderer.renderModel(poseStack.m_85850_(), buffer.m_6299_(ItemBlockRenderTypes.m_109284_(state, false)),
                    state, this.m_110910_(state), 1.0F, 1.0F, 1.0F, packedLight, packedOverlay, modelData);
        }
    }
}
