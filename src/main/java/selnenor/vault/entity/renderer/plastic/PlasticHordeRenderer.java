/*
 * Draws PlasticHordeEntity through GeckoLib with a PlasticHordeModel and sets the inherited
 * f_114477_ to 0.5. Unlike the fixed-texture renderers, both texture lookups defer to the model's
 * getTextureLocation with the entity, so the texture choice lives in the model.
 */
package selnenor.vault.entity.renderer.plastic;

import selnenor.vault.entity.entity.plastic.PlasticHordeEntity;
import selnenor.vault.entity.model.plastic.PlasticHordeModel;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib3.renderers.geo.GeoEntityRenderer;

public class PlasticHordeRenderer extends GeoEntityRenderer<PlasticHordeEntity> {
    public PlasticHordeRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new PlasticHordeModel());
        this.f_114477_ = 0.5F;
    }

    @Override
    public ResourceLocation getTextureLocation(PlasticHordeEntity entity) {
        // The cast holds because the constructor handed super a PlasticHordeModel.
        return ((PlasticHordeModel) this.getGeoModelProvider()).getTextureLocation(entity);
    }

    @Override
    public ResourceLocation m_5478_(Entity entity) {
        return this.getTextureLocation((PlasticHordeEntity) entity);
    }
}
