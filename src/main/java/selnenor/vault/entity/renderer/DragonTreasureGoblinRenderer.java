/*
 * Draws the goblin entity with GeckoLib, pairing the base geo renderer with a new goblin model
 * whose texture choice answers both texture lookups.
 */
package selnenor.vault.entity.renderer;

import selnenor.vault.entity.entity.DragonTreasureGoblinEntity;
import selnenor.vault.entity.model.DragonTreasureGoblinModel;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib3.renderers.geo.GeoEntityRenderer;

public class DragonTreasureGoblinRenderer extends GeoEntityRenderer<DragonTreasureGoblinEntity> {

	public DragonTreasureGoblinRenderer(EntityRendererProvider.Context renderManager) {
		// The model passed here becomes the modelProvider read by the texture lookup below.
		super(renderManager, new DragonTreasureGoblinModel());
	}

	@Override
	public ResourceLocation getTextureLocation(DragonTreasureGoblinEntity animatable) {
		return this.modelProvider.getTextureLocation(animatable);
	}

	@Override
	public ResourceLocation m_5478_(Entity entity) {
		// Casts to the goblin type and reuses the typed overload, so both lookups return the same
		// texture.
		return this.getTextureLocation((DragonTreasureGoblinEntity) entity);
	}

}
