/*
 * A GeckoLib renderer that pairs SkeletonGladiatorEntity with SkeletonGladiatorModel. The
 * constructor sets only f_114477_ to 0.6 and otherwise keeps all inherited rendering behaviour.
 */
package selnenor.vault.entity.renderer;

import selnenor.vault.entity.boss.SkeletonGladiatorEntity;
import selnenor.vault.entity.model.SkeletonGladiatorModel;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib3.renderers.geo.GeoEntityRenderer;

public class SkeletonGladiatorRenderer extends GeoEntityRenderer<SkeletonGladiatorEntity> {

    public SkeletonGladiatorRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new SkeletonGladiatorModel());
        this.f_114477_ = 0.6f;
    }

}
