/*
 * Draws DeathKnightEntity through GeckoLib with a DeathKnightModel, sets the inherited f_114477_
 * to 0.62 and adds a GreedGlowLayer built from the model's GEO and TEXTURE. Every knight, and its
 * glow layer, uses that one texture constant, since neither lookup reads the entity.
 */
package selnenor.vault.entity.renderer.greed.death;

import selnenor.vault.entity.entity.greed.death.DeathKnightEntity;
import selnenor.vault.entity.model.greed.death.DeathKnightModel;
import selnenor.vault.entity.renderer.greed.GreedGlowLayer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib3.renderers.geo.GeoEntityRenderer;

public class DeathKnightRenderer extends GeoEntityRenderer<DeathKnightEntity> {
    public DeathKnightRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new DeathKnightModel());
        this.f_114477_ = 0.62F;
        this.addLayer(new GreedGlowLayer<>(this, DeathKnightModel.GEO, DeathKnightModel.TEXTURE));
    }

    @Override
    public ResourceLocation getTextureLocation(DeathKnightEntity animatable) {
        return DeathKnightModel.TEXTURE;
    }

    @Override
    public ResourceLocation m_5478_(Entity entity) {
        // The cast throws ClassCastException unless the entity is a DeathKnightEntity.
        return this.getTextureLocation((DeathKnightEntity) entity);
    }
}
