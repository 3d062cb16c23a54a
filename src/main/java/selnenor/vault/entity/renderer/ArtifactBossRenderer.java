package selnenor.vault.entity.renderer;

import selnenor.vault.entity.boss.ArtifactBossEntity;
import selnenor.vault.entity.model.ArtifactBossModel;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib3.renderers.geo.GeoEntityRenderer;

/**
 * Geo renderer for the artifact boss. The model supplies geometry, texture and animations.
 */
public class ArtifactBossRenderer extends GeoEntityRenderer<ArtifactBossEntity> {

    public ArtifactBossRenderer(EntityRendererProvider.Context context) {
        super(context, new ArtifactBossModel());
        this.f_114477_ = 1.0F;
    }
}
