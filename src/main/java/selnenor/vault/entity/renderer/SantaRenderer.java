/*
 * Registers a GeckoLib renderer for SantaEntity whose constructor gives GeoEntityRenderer a new
 * SantaModel and then sets the inherited f_114477_ field to 0.5F.
 */
package selnenor.vault.entity.renderer;

import selnenor.vault.entity.entity.SantaEntity;
import selnenor.vault.entity.model.SantaModel;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib3.renderers.geo.GeoEntityRenderer;

/**
 * Geo renderer: geometry, texture and animations all come from SantaModel.
 */
public class SantaRenderer extends GeoEntityRenderer<SantaEntity> {

    public SantaRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new SantaModel());
        this.f_114477_ = 0.5F;
    }
}
