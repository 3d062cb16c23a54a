package selnenor.vault.entity.renderer;

import selnenor.vault.entity.boss.BlackWidowBossEntity;
import selnenor.vault.entity.model.BlackWidowBossModel;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib3.renderers.geo.GeoEntityRenderer;

/**
 * Geo renderer for the black widow boss. The model supplies geometry, texture and animations.
 */
public class BlackWidowBossRenderer extends GeoEntityRenderer<BlackWidowBossEntity> {

    public BlackWidowBossRenderer(EntityRendererProvider.Context context) {
        super(context, new BlackWidowBossModel());
        this.f_114477_ = 1.0F;
    }
}
