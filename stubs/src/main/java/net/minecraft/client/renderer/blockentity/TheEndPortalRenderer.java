// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.blockentity.TheEndPortalRenderer (only what the mod uses).
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.entity.TheEndPortalBlockEntity;

public class TheEndPortalRenderer<T extends TheEndPortalBlockEntity> implements BlockEntityRenderer<T> {
    public TheEndPortalRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight, int packedOverlay) {
        // Only requests the buffer and emits no vertices; Minecraft draws the portal's faces into
        // it.
        buffer.m_6299_(this.m_142330_());
    }

    protected RenderType m_142330_() {
        return RenderType.m_110466_();
    }

    @Override
    public int m_142163_() {
        return 256;
    }
}
