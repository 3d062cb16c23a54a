/*
 * Draws DeathDancerEntity through GeckoLib with a DeathDancerModel, sets the inherited f_114477_
 * to 0.52 and stacks a GreedGlowLayer built from the model's GEO and TEXTURE. Both texture lookups
 * end at that same constant, so every dancer and its glow layer share one texture whatever the
 * entity's state.
 */
package selnenor.vault.entity.renderer.greed.death;

import selnenor.vault.entity.entity.greed.death.DeathDancerEntity;
import selnenor.vault.entity.model.greed.death.DeathDancerModel;
import selnenor.vault.entity.renderer.greed.GreedGlowLayer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib3.renderers.geo.GeoEntityRenderer;

public class DeathDancerRenderer extends GeoEntityRenderer<DeathDancerEntity> {
    public DeathDancerRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new DeathDancerModel());
        this.f_114477_ = 0.52F;
        this.addLayer(new GreedGlowLayer<>(this, DeathDancerModel.GEO, DeathDancerModel.TEXTURE));
    }

    @Override
    public ResourceLocation getTextureLocation(DeathDancerEntity animatable) {
        return DeathDancerModel.TEXTURE;
    }

    @Override
    public ResourceLocation m_5478_(Entity entity) {
        // The cast throws ClassCastException for any other entity type; after the cast the
        // argument is never read.
        return this.getTextureLocation((DeathDancerEntity) entity);
    }
}
