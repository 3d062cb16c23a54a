// Stand-in for GeckoLib 3: software.bernie.geckolib3.renderers.geo.IGeoRenderer (only what the mod uses; draws nothing).
package software.bernie.geckolib3.renderers.geo;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.core.util.Color;
import software.bernie.geckolib3.geo.render.built.GeoBone;
import software.bernie.geckolib3.geo.render.built.GeoModel;
import software.bernie.geckolib3.model.provider.GeoModelProvider;

/**
 * Unlike GeckoLib, whose default render walks the model's top-level bones and whose
 * renderRecursively applies each bone's transforms and draws its cubes and children, both defaults
 * here leave every buffer untouched.
 */
public interface IGeoRenderer<T> {
    MultiBufferSource getCurrentRTB();

    GeoModelProvider getGeoModelProvider();

    default void setCurrentRTB(MultiBufferSource bufferSource) {
    }

    default Color getRenderColor(T animatable, float partialTick, PoseStack poseStack, @Nullable MultiBufferSource bufferSource,
                                 @Nullable VertexConsumer buffer, int packedLight) {
        return Color.ofRGBA(255, 255, 255, 255);
    }

    default RenderType getRenderType(T animatable, float partialTick, PoseStack poseStack, @Nullable MultiBufferSource bufferSource,
                                     @Nullable VertexConsumer buffer, int packedLight, ResourceLocation texture) {
        return RenderType.m_110452_(texture);
    }

    /** Draws the model's bones; nothing is drawn here. */
    default void render(GeoModel model, T animatable, float partialTick, RenderType type, PoseStack poseStack,
                        @Nullable MultiBufferSource bufferSource, @Nullable VertexConsumer buffer, int packedLight,
                        int packedOverlay, float red, float green, float blue, float alpha) {
    }

    /** Draws a bone and its children; nothing is drawn here. */
    default void renderRecursively(GeoBone bone, PoseStack poseStack, VertexConsumer buffer, int packedLight,
                                   int packedOverlay, float red, float green, float blue, float alpha) {
    }
}
