/*
 * Builds the crab's renderer on the Geo entity renderer around a new CrabModel, and gives it a
 * shadow.
 */
package selnenor.vault.entity.renderer;

import selnenor.vault.entity.entity.CrabEntity;
import selnenor.vault.entity.model.crab.CrabModel;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib3.renderers.geo.GeoEntityRenderer;

/**
 * Geo renderer: geometry, texture and animations all come from CrabModel.
 */
public class CrabRenderer extends GeoEntityRenderer<CrabEntity> {

    public CrabRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new CrabModel());
        // Set after super, so this half-block shadow radius replaces the base renderer's.
        this.f_114477_ = 0.5F;
    }
}
