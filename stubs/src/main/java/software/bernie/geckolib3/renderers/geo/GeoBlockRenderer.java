// Stand-in for GeckoLib 3: software.bernie.geckolib3.renderers.geo.GeoBlockRenderer (keeps its model; draws nothing).
package software.bernie.geckolib3.renderers.geo;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.entity.BlockEntity;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.model.AnimatedGeoModel;

/**
 * Registered for a block entity type like any block entity renderer; the vanilla entry point takes
 * any block entity and hands it on, cast, to render.
 */
public class GeoBlockRenderer<T extends BlockEntity & IAnimatable> implements BlockEntityRenderer<BlockEntity> {
    protected final AnimatedGeoModel<T> modelProvider;

    public GeoBlockRenderer(BlockEntityRendererProvider.Context rendererProvider, AnimatedGeoModel<T> modelProvider) {
        this.modelProvider = modelProvider;
    }

    /** Draws the block entity's model; nothing is drawn here. */
    public void render(T tile, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void m_6922_(BlockEntity tile, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        this.render((T) tile, partialTick, poseStack, bufferSource, packedLight);
    }
}
