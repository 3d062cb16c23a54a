/*
 * Draws DeathGuardEntity through GeckoLib with a DeathGuardModel, sets the inherited f_114477_ to
 * 0.6 and adds a GreedGlowLayer fed with the model's GEO and TEXTURE. The base texture and the
 * glow layer's texture are the same constant, returned for every guard.
 */
package selnenor.vault.entity.renderer.greed.death;

import selnenor.vault.entity.entity.greed.death.DeathGuardEntity;
import selnenor.vault.entity.model.greed.death.DeathGuardModel;
import selnenor.vault.entity.renderer.greed.GreedGlowLayer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib3.renderers.geo.GeoEntityRenderer;

public class DeathGuardRenderer extends GeoEntityRenderer<DeathGuardEntity> {
    public DeathGuardRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new DeathGuardModel());
        this.f_114477_ = 0.6F;
        this.addLayer(new GreedGlowLayer<>(this, DeathGuardModel.GEO, DeathGuardModel.TEXTURE));
    }

    @Override
    public ResourceLocation getTextureLocation(DeathGuardEntity animatable) {
        return DeathGuardModel.TEXTURE;
    }

    @Override
    public ResourceLocation m_5478_(Entity entity) {
        // Casting narrows the generic Entity so both lookups agree; a non-DeathGuardEntity
        // argument fails here with ClassCastException.
        return this.getTextureLocation((DeathGuardEntity) entity);
    }
}
