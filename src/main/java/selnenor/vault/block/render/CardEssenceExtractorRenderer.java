/*
 * Shows the card held by an essence extractor as a small item above the block, turned to follow
 * the block's facing. Nothing is drawn while the shown stack is empty.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.block.CardEssenceExtractorBlock;
import selnenor.vault.block.entity.CardEssenceExtractorTileEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

public class CardEssenceExtractorRenderer implements BlockEntityRenderer<CardEssenceExtractorTileEntity> {
    /**
     * The client instance and its block renderer are captured once, when the renderer is built.
     */
    private final Minecraft mc = Minecraft.m_91087_();
    private final BlockRenderDispatcher blockRenderer = this.mc.m_91289_();

    public CardEssenceExtractorRenderer(BlockEntityRendererProvider.Context context) {
    }
    @Override
    public void m_6922_(CardEssenceExtractorTileEntity pBlockEntity, float pPartialTick, PoseStack stack, MultiBufferSource buffer, int pPackedLight, int pPackedOverlay) {
        ItemStack input = pBlockEntity.getCardShown();
        if (input.m_41619_())
            return;
        stack.m_85836_();
        // Centers the card over the block at 0.65 blocks up.
        stack.m_85837_(0.5D, 0.65D, 0.5D);
        // A quarter turn about X, then a Z turn of 180 degrees plus the facing's horizontal angle,
        // so the card turns with the block; the 0.3 scale keeps it small.
        stack.m_85845_(Vector3f.f_122223_.m_122240_(90.0F));
        Direction direction = pBlockEntity.m_58900_().m_61143_(CardEssenceExtractorBlock.FACING);
        stack.m_85845_(Vector3f.f_122227_.m_122240_(180.0F + direction.m_122435_()));
        stack.m_85841_(0.3F, 0.3F, 0.3F);
        Minecraft.m_91087_().m_91291_().m_174269_(input, ItemTransforms.TransformType.FIXED, pPackedLight, pPackedOverlay, stack, buffer, 0);

        // Restores the pose saved above, so these transforms do not leak into later rendering.
        stack.m_85849_();
    }
}
