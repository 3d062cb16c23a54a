package selnenor.vault.entity.renderer;

import selnenor.vault.entity.boss.GolemBossEntity;
import selnenor.vault.entity.model.GolemBossModel;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib3.renderers.geo.GeoEntityRenderer;

/**
 * Geo renderer for the golem boss. The model supplies geometry, texture and animations.
 */
public class GolemBossRenderer extends GeoEntityRenderer<GolemBossEntity> {

    public GolemBossRenderer(EntityRendererProvider.Context context) {
        super(context, new GolemBossModel());
        this.f_114477_ = 1.0F;
    }
}
