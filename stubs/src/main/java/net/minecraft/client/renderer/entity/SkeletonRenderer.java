// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.entity.SkeletonRenderer (only what the mod uses).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.AbstractSkeleton;

/**
 * Unlike vanilla, this stub has no shaking override, so freezing skeletons do not shake.
 */
public class SkeletonRenderer extends HumanoidMobRenderer<AbstractSkeleton, SkeletonModel<AbstractSkeleton>> {
    private static final ResourceLocation SKELETON_LOCATION = new ResourceLocation("textures/entity/skeleton/skeleton.png");

    public SkeletonRenderer(EntityRendererProvider.Context context) {
        this(context, ModelLayers.f_171236_, ModelLayers.f_171238_, ModelLayers.f_171239_);
    }

    public SkeletonRenderer(EntityRendererProvider.Context context, ModelLayerLocation model, ModelLayerLocation innerArmor,
                            ModelLayerLocation outerArmor) {
        super(context, new SkeletonModel<>(context.m_174023_(model)), 0.5F);
        this.m_115326_(new HumanoidArmorLayer<>(this, new SkeletonModel<>(context.m_174023_(innerArmor)),
                new SkeletonModel<>(context.m_174023_(outerArmor))));
    }

    @Override
    public ResourceLocation m_5478_(AbstractSkeleton entity) {
        return SKELETON_LOCATION;
    }
}
