/*
 * Renders the mana barrier block entity as nothing at all: the render method only reads the block
 * entity's level and returns, whether or not that level is null.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.block.entity.ManaBarrierTileEntity;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.Level;

public class ManaBarrierRenderer implements BlockEntityRenderer<ManaBarrierTileEntity> {

    private final Minecraft mc = Minecraft.m_91087_();

    /**
     * The context is accepted but not kept, and nothing is set up from it.
     */
    public ManaBarrierRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(ManaBarrierTileEntity tile, float partialTicks, @Nonnull PoseStack matrixStack,
                        @Nonnull MultiBufferSource buffer, int combinedLight, int combinedOverlay) {

        Level world = tile.m_58904_();
        if (world == null) {
            return;
        }
    }
}
