/*
 * Renders PirateGuardianTankEntity through GeckoLib's GeoEntityRenderer, leaving all drawing to
 * the superclass.
 */
package selnenor.vault.entity.renderer.tank;

import selnenor.vault.entity.entity.tank.PirateGuardianTankEntity;
import selnenor.vault.entity.model.tank.PirateGuardianTankModel;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib3.renderers.geo.GeoEntityRenderer;

public class PirateGuardianTankRenderer extends GeoEntityRenderer<PirateGuardianTankEntity> {
	public PirateGuardianTankRenderer(EntityRendererProvider.Context renderManager) {
		// A new model instance is made for each renderer and passed to the superclass with the
		// provider context.
		super(renderManager, new PirateGuardianTankModel());
	}
}
