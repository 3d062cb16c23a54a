/*
 * Draws the item held by a treasure pedestal floating above it. The item's model is resolved,
 * lifted by an amount scaled from its GROUND transform, spun with the PedestalFloat animation and
 * drawn in that transform. The stack's name is shown as a label while the local player's m_6144_
 * is true.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.block.entity.TreasurePedestalTileEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemStack;

public class TreasurePedestalTileRenderer implements BlockEntityRenderer<TreasurePedestalTileEntity> {
    private final Minecraft minecraft;
    private final ItemRenderer itemRenderer;
    private final Font font;

    public TreasurePedestalTileRenderer(BlockEntityRendererProvider.Context context) {
        this.minecraft = Minecraft.m_91087_();
        this.itemRenderer = minecraft.m_91291_();
        this.font = minecraft.f_91065_.m_93082_();
    }

    @Override
    public void m_6922_(TreasurePedestalTileEntity tile, float pTicks, PoseStack pose, MultiBufferSource buffer, int combinedLightIn, int combinedOverlayIn) {
        // The model lookup below needs the client level, so nothing is drawn without one.
        if (minecraft.f_91073_ == null)
            return;

        ItemStack stack = tile.getContained();

        // An empty pedestal draws nothing, not even a label.
        if (stack.m_41619_())
            return;

        BakedModel model = itemRenderer.m_174264_(stack, minecraft.f_91073_, null, 0);

        float time = PedestalFloat.animationTicks(pTicks);
        // Items whose GROUND f_111757_ has a larger Y component float higher: a Y of 0.5 gives a
        // clearance of 0.125.
        float clearance = 0.25F * model.m_7442_().m_111808_(ItemTransforms.TransformType.GROUND).f_111757_.m_122260_();

        pose.m_85836_();
        {
            PedestalFloat.liftAbovePedestal(pose, time, clearance);

            // The spin sits in an inner push, so the name label drawn after it is lifted but not
            // rotated.
            pose.m_85836_();
            {
                PedestalFloat.spin(pose, time);
                itemRenderer.m_115143_(stack, ItemTransforms.TransformType.GROUND, false, pose, buffer, combinedLightIn, OverlayTexture.f_118083_, model);
            }
            pose.m_85849_();

            if (minecraft.f_91074_ != null && minecraft.f_91074_.m_6144_()) {
                ShopPedestalBlockTileRenderer.renderName(stack.m_41786_(), 1.0F, pose, buffer, combinedLightIn);
            }
        }
        pose.m_85849_();
    }
}
