/*
 * Draws a Greed Cauldron's demanded item floating above the block: the item spins and bobs, its
 * remaining amount is shown as a label just above it, and its name is added when the client player
 * passes the m_6144_ check. Nothing is drawn without a client level, a real demanded item and a
 * positive remaining amount.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Matrix4f;
import com.mojang.math.Vector3f;

import selnenor.vault.block.entity.GreedCauldronTileEntity;
import selnenor.vault.client.util.ClientScheduler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class GreedCauldronRenderer implements BlockEntityRenderer<GreedCauldronTileEntity> {
    private final Minecraft minecraft = Minecraft.m_91087_();
    private final ItemRenderer itemRenderer = minecraft.m_91291_();
    private final Font font = minecraft.f_91065_.m_93082_();

    public GreedCauldronRenderer(BlockEntityRendererProvider.Context context) {
    }

    public void m_6922_(GreedCauldronTileEntity tile, float partialTicks, PoseStack matrixStack, MultiBufferSource buffer, int combinedLight, int combinedOverlay) {
        if (this.minecraft.f_91073_ != null) {
            // A null item or Items.f_41852_ skips drawing, and so does a remaining amount of zero
            // or less.
            if (tile.getDemandedItem() != null && tile.getDemandedItem() != Items.f_41852_) {
                if (tile.getRemainingAmount() <= 0) {
                    return;
                }

                ItemStack demandStack = new ItemStack(tile.getDemandedItem());
                BakedModel bakedModel = this.itemRenderer.m_174264_(demandStack, this.minecraft.f_91073_, null, 0);
                // Adding partialTicks to the scheduler tick keeps motion smooth between ticks; the
                // angle grows by 1 every 20 ticks, so tick 40 with partial 0 gives 2.0.
                int tick = (int) ClientScheduler.INSTANCE.getTick();
                float angle = ((float)tick + partialTicks) / 20.0F;
                // The sine bob stays between 0 and 0.2 blocks (tick 0 gives 0.1); the next line
                // adds a quarter of the Y part of the model's GROUND transform field f_111757_.
                float yOffset = Mth.m_14031_(((float)tick + partialTicks) / 10.0F) * 0.1F + 0.1F;
                yOffset += 0.25F * bakedModel.m_7442_().m_111808_(ItemTransforms.TransformType.GROUND).f_111757_.m_122260_();

                // This outer pose holds the centred, bobbing position shared by the item, the
                // count and the name, and is popped at the very end.
                matrixStack.m_85836_();
                matrixStack.m_85837_((double)0.5F, (double)1.0F + yOffset, (double)0.5F);

                // The inner push limits the spin to the item, so the text drawn afterwards is not
                // rotated.
                matrixStack.m_85836_();
                matrixStack.m_85845_(Vector3f.f_122225_.m_122270_(angle));
                this.itemRenderer.m_115143_(demandStack, ItemTransforms.TransformType.GROUND, false, matrixStack, buffer, combinedLight, OverlayTexture.f_118083_, bakedModel);
                matrixStack.m_85849_();
                TextComponent countText = new TextComponent(String.valueOf(tile.getRemainingAmount()));
                matrixStack.m_85836_();
                matrixStack.m_85837_(0.0F, 0.5F, 0.0F);
                // The label turns with the dispatcher's m_114470_ rotation, and the negative X and
                // Y scale flips the text axes while shrinking font units to a fortieth.
                matrixStack.m_85845_(this.minecraft.m_91290_().m_114470_());
                matrixStack.m_85841_(-0.025F, -0.025F, 0.025F);
                Matrix4f matrix = matrixStack.m_85850_().m_85861_();
                float backgroundOpacity = this.minecraft.f_91066_.m_92141_(0.25F);
                // An opacity of 0.25 gives 63.75, truncated to 63 and shifted into the top byte,
                // so the background colour carries only alpha.
                int backgroundColor = (int)(backgroundOpacity * 255.0F) << 24;
                // Integer division centres the text, so a width of 13 gives -13 / 2 = -6.
                float textX = -this.font.m_92852_(countText) / 2;
                this.font.m_92841_(countText, textX, 0.0F, 16777215, false, matrix, buffer, false, backgroundColor, combinedLight);
                matrixStack.m_85849_();
                if (this.minecraft.f_91074_ != null && this.minecraft.f_91074_.m_6144_()) {
                    // The name is drawn inside the outer pose, so it bobs with the item but does
                    // not spin.
                    ShopPedestalBlockTileRenderer.renderName(demandStack.m_41786_(), 0.74F, matrixStack, buffer, combinedLight);
                }

                // Popping the outer pose leaves the stack balanced for whatever renders next.
                matrixStack.m_85849_();
            }
        }
    }
}
