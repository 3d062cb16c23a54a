/*
 * Draws PlasticVillagerTankEntity through GeckoLib with a PlasticVillagerTankModel and sets the
 * inherited f_114477_ to 0.6. Both texture lookups pass the entity on to the model's
 * getTextureLocation, so which texture appears is decided there, not in this renderer.
 */
package selnenor.vault.entity.renderer.plastic;

import selnenor.vault.entity.entity.plastic.PlasticVillagerTankEntity;
import selnenor.vault.entity.model.plastic.PlasticVillagerTankModel;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib3.renderers.geo.GeoEntityRenderer;

public class PlasticVillagerTankRenderer extends GeoEntityRenderer<PlasticVillagerTankEntity> {
    public PlasticVillagerTankRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new PlasticVillagerTankModel());
        this.f_114477_ = 0.6F;
    }

    @Override
    public ResourceLocation getTextureLocation(PlasticVillagerTankEntity entity) {
        // The cast is sound only because the constructor passed a PlasticVillagerTankModel to
        // super.
        return ((PlasticVillagerTankModel) this.getGeoModelProvider()).getTextureLocation(entity);
    }

    @Override
    public ResourceLocation m_5478_(Entity entity) {
        // Throws ClassCastException for any entity that is not a PlasticVillagerTankEntity.
        return this.getTextureLocation((PlasticVillagerTankEntity) entity);
    }
}
