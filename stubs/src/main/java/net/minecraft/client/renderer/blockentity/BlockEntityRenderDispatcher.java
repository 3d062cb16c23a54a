// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher (only what the mod uses).
package net.minecraft.client.renderer.blockentity;

import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.client.Camera;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderDispatcher {
    private Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = ImmutableMap.of();
    private final Font font;
    private final EntityModelSet entityModelSet;
    private final Supplier<BlockRenderDispatcher> blockRenderDispatcher;
    public Level f_112248_;
    public Camera f_112249_;

    public BlockEntityRenderDispatcher(Font font, EntityModelSet entityModelSet, Supplier<BlockRenderDispatcher> blockRenderDispatcher) {
        this.font = font;
        this.entityModelSet = entityModelSet;
        this.blockRenderDispatcher = blockRenderDispatcher;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> m_112265_(E blockEntity) {
        return (BlockEntityRenderer<E>) this.renderers.get(blockEntity.m_58903_());
    }

    public <E extends BlockEntity> void m_112267_(E blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource buffer) {
        // Draws whenever a renderer exists, at full brightness; Minecraft also skips block
        // entities that have no level, whose type is invalid for their state, or that are beyond
        // the renderer's view distance, and takes light from the world.
        BlockEntityRenderer<E> renderer = this.m_112265_(blockEntity);
        if (renderer != null) {
            renderer.m_6922_(blockEntity, partialTick, poseStack, buffer, 15728880, net.minecraft.client.renderer.texture.OverlayTexture.f_118083_);
        }
    }

    public <E extends BlockEntity> boolean m_112272_(E blockEntity, PoseStack poseStack, MultiBufferSource buffer,
                                                   int packedLight, int packedOverlay) {
        BlockEntityRenderer<E> renderer = this.m_112265_(blockEntity);
        if (renderer == null) {
            return true;
        }
        renderer.m_6922_(blockEntity, 0.0F, poseStack, buffer, packedLight, packedOverlay);
        return false;
    }

    public void m_173566_() {
        BlockEntityRendererProvider.Context context = new BlockEntityRendererProvider.Context(this,
                this.blockRenderDispatcher.get(), this.entityModelSet, this.font);
        this.renderers = BlockEntityRenderers.m_173598_(context);
    }
}
