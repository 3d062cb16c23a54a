// Stand-in for GeckoLib 3: software.bernie.geckolib3.renderers.geo.GeoEntityRenderer (keeps its model and layers; draws nothing).
package software.bernie.geckolib3.renderers.geo;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.model.AnimatedGeoModel;
import software.bernie.geckolib3.model.provider.GeoModelProvider;

/**
 * Registered for an entity type like any entity renderer; the vanilla entry points take any entity
 * and hand it on, cast, to the typed methods.
 */
public class GeoEntityRenderer<T extends LivingEntity & IAnimatable> extends EntityRenderer<Entity> implements IGeoRenderer<T> {
    protected final AnimatedGeoModel<T> modelProvider;
    protected final List<GeoLayerRenderer<T>> layerRenderers = new ArrayList<>();
    private MultiBufferSource rtb;
    // Scale the model is drawn at, across (width) and up (height).
    protected float widthScale = 1.0F;
    protected float heightScale = 1.0F;

    public GeoEntityRenderer(EntityRendererProvider.Context renderManager, AnimatedGeoModel<T> modelProvider) {
        super(renderManager);
        this.modelProvider = modelProvider;
    }

    /** Draws the entity and its layers; nothing is drawn here. */
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Only the buffer source is kept here, while GeckoLib's render also ticks the model's
        // animations and draws the model and every added layer.
        this.setCurrentRTB(bufferSource);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void m_7392_(Entity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        this.render((T) entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    @SuppressWarnings("unchecked")
    public ResourceLocation m_5478_(Entity entity) {
        return this.getTextureLocation((T) entity);
    }

    public ResourceLocation getTextureLocation(T animatable) {
        return this.modelProvider.getTextureLocation(animatable);
    }

    public boolean m_5523_(T entity, Frustum frustum, double camX, double camY, double camZ) {
        return super.m_5523_(entity, frustum, camX, camY, camZ);
    }

    public boolean shouldShowName(T animatable) {
        return super.m_6512_(animatable);
    }

    public int getInstanceId(T animatable) {
        return animatable.m_142049_();
    }

    public void addLayer(GeoLayerRenderer<T> layer) {
        this.layerRenderers.add(layer);
    }

    @Override
    public GeoModelProvider getGeoModelProvider() {
        return this.modelProvider;
    }

    @Override
    public MultiBufferSource getCurrentRTB() {
        return this.rtb;
    }

    @Override
    public void setCurrentRTB(MultiBufferSource bufferSource) {
        this.rtb = bufferSource;
    }
}
