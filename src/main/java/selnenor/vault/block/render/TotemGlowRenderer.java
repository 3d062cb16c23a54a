package selnenor.vault.block.render;

import selnenor.vault.block.entity.TotemTileEntity;

import com.mojang.blaze3d.vertex.PoseStack;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.EmptyModelData;

/**
 * Draws a totem's glow layer: the totem's GLOW block state, slightly enlarged around the block and
 * at full brightness, over the plain totem model.
 */
public abstract class TotemGlowRenderer<T extends TotemTileEntity> implements BlockEntityRenderer<T> {
    private static final int FULL_BRIGHT = 0xF000F0;
    private static final float GLOW_SCALE = 1.02F;

    protected TotemGlowRenderer(BlockEntityRendererProvider.Context context) {
    }

    /** The GLOW state of the totem block drawn as the glow layer. */
    @Nonnull
    protected abstract BlockState getGlowBlockState();

    @Override
    public void m_6922_(T blockEntity, float partialTick, PoseStack pose, MultiBufferSource buffer, int light, int overlay) {
        pose.m_85836_();
        pose.m_85837_(0.5D, 0.5D, 0.5D);
        pose.m_85841_(GLOW_SCALE, GLOW_SCALE, GLOW_SCALE);
        pose.m_85837_(-0.5D, -0.5D, -0.5D);
        Minecraft.m_91087_().m_91289_().renderSingleBlock(this.getGlowBlockState(), pose, buffer, FULL_BRIGHT, OverlayTexture.f_118083_, EmptyModelData.INSTANCE);
        pose.m_85849_();
    }
}
