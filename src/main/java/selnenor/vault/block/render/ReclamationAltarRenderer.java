/*
 * Draws the altar's display item above the block each frame, or nothing when that stack is empty.
 * The height offset and rotation are interpolated by the partial tick between the tile's previous
 * and current hover and rotation fields, so the tile must keep both pairs updated. The stack is
 * drawn with the FIXED transform at a factor of 0.6 on each axis, using the block's light and the
 * default overlay.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.block.entity.ReclamationAltarTileEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public class ReclamationAltarRenderer implements BlockEntityRenderer<ReclamationAltarTileEntity> {

    private final ItemRenderer itemRenderer;

    public ReclamationAltarRenderer(BlockEntityRendererProvider.Context ctx) {
        // The provider context is not used; the item renderer comes from the Minecraft instance
        // instead.
        this.itemRenderer = Minecraft.m_91087_().m_91291_();
    }

    @Override
    public void m_6922_(
        ReclamationAltarTileEntity tile,
        float partialTicks, PoseStack poseStack,
        MultiBufferSource buffers,
        int combinedLight, int combinedOverlay
    ) {
        ItemStack inputItem = tile.getDisplayItem();
        if (inputItem.m_41619_()) {
            return;
        }

        poseStack.m_85836_();

        poseStack.m_85837_(0.5, 1.2, 0.5);

        // Added on top of the fixed 1.2 offset, so the item rises and falls from that base height.
        float hover = Mth.m_14179_(partialTicks, tile.prevCardHover, tile.cardHover);
        poseStack.m_85837_(0.0, hover, 0.0);

        float rotation = Mth.m_14179_(partialTicks, tile.prevCardRotation, tile.cardRotation);
        // The interpolated angle is negated before use.
        poseStack.m_85845_(Vector3f.f_122225_.m_122270_(-rotation));

        poseStack.m_85841_(0.6F, 0.6F, 0.6F);

        itemRenderer.m_174269_(
                inputItem,
                ItemTransforms.TransformType.FIXED,
                combinedLight,
                OverlayTexture.f_118083_,
                poseStack,
                buffers,
                0
        );

        poseStack.m_85849_();
    }

}
