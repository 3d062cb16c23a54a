/*
 * Draws a mob barrier block as a coloured wireframe box, only for a player to whom MobBarrier says
 * barriers are visible. The colour cycles smoothly through hues over time, driven by the player's
 * f_19797_ counter and the partial tick.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.block.MobBarrier;
import selnenor.vault.block.entity.MobBarrierTileEntity;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.Level;

public class MobBarrierRenderer implements BlockEntityRenderer<MobBarrierTileEntity> {
    private final Minecraft mc = Minecraft.m_91087_();

    public MobBarrierRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(MobBarrierTileEntity mobBarrierTile, float partialTicks, @Nonnull PoseStack matrixStack, @Nonnull MultiBufferSource buffer, int combinedLight, int combinedOverlay) {
        // A tile entity with no level draws nothing.
        Level world = mobBarrierTile.m_58904_();
        if (world == null) {
            return;
        }

        if (MobBarrier.isVisibleTo(this.mc.f_91074_)) {
            int colorDuration = 2000;
            // The counter times 20, plus the partial tick times 20, taken modulo 2000, gives one
            // full colour cycle every 100 ticks. At counter 50 and partial 0 this is 1000 % 2000 =
            // 1000, so the position is 0.5.
            double position = (double) ((this.mc.f_91074_.f_19797_ * 20 + (int)(partialTicks * 20.0F)) % colorDuration) / (double)colorDuration;
            // Three cosine waves a third of a cycle apart cycle through the hues.
            int red = (int)(Math.cos(position * Math.PI * 2.0) * 127.0 + 128.0);
            int green = (int)(Math.cos((position + 0.3333333333333333) * Math.PI * 2.0) * 127.0 + 128.0);
            // At position 0.5, red is cos(π) × 127 + 128 = 1, while green and blue both work out
            // to 0.5 × 127 + 128 ≈ 191. Each channel stays within 1 to 255.
            int blue = (int)(Math.cos((position + 0.6666666666666666) * Math.PI * 2.0) * 127.0 + 128.0);
            VertexConsumer vertexconsumer = buffer.m_6299_(RenderType.m_110504_());
            // The box is inset 0.1 on every side, from 0.1 to 0.9, and is drawn with full alpha in
            // the cycling colour.
            LevelRenderer.m_109621_(matrixStack, vertexconsumer, 0.10000000149011612, 0.10000000149011612, 0.10000000149011612, 0.8999999761581421, 0.8999999761581421, 0.8999999761581421, red / 255.0F, green / 255.0F, blue / 255.0F, 1.0F, red / 255.0F, green / 255.0F, blue / 255.0F);
        }
    }
}
