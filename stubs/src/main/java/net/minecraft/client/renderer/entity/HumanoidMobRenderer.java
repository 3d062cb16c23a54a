// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.entity.HumanoidMobRenderer (only what the mod uses).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;

public abstract class HumanoidMobRenderer<T extends Mob, M extends HumanoidModel<T>> extends MobRenderer<T, M> {
    private static final ResourceLocation DEFAULT_LOCATION = new ResourceLocation("textures/entity/steve.png");

    public HumanoidMobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        this(context, model, shadowRadius, 1.0F, 1.0F, 1.0F);
    }

    public HumanoidMobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius, float scaleX, float scaleY, float scaleZ) {
        super(context, model, shadowRadius);
        // This stub ignores the scale arguments and adds only the held-item layer, while vanilla
        // also adds custom head and elytra layers.
        this.m_115326_(new ItemInHandLayer<>(this));
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        return DEFAULT_LOCATION;
    }
}
