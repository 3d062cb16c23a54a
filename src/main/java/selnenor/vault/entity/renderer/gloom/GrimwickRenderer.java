/*
 * Draws the Grimwick with its own model and a single texture. m_6086_ is overridden so that its
 * result rises and falls with the entity's f_19797_.
 */
package selnenor.vault.entity.renderer.gloom;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.gloom.GrimwickEntity;
import selnenor.vault.entity.model.ModModelLayers;
import selnenor.vault.entity.model.gloom.GrimwickModel;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public class GrimwickRenderer extends MobRenderer<GrimwickEntity, GrimwickModel> {

	private static final ResourceLocation TEXTURE_LOCATION = VaultMod.id("textures/entity/gloom/grimwick.png");

	public GrimwickRenderer(EntityRendererProvider.Context context) {
		super(context, new GrimwickModel(context.m_174023_(ModModelLayers.GRIMWICK)), 0.5f);
	}

	@Override
	public ResourceLocation m_5478_(GrimwickEntity entity) {
		return TEXTURE_LOCATION;
	}

	@Override
	protected int m_6086_(GrimwickEntity entity, BlockPos pos) {
		// The value swings between 0 and 15 and is truncated toward zero. With f_19797_ at 0 it
		// gives 7, and a sine of 0.5 gives 11.25, which becomes 11. One full swing takes about 63
		// steps of f_19797_.
		return (int) (7.5 + Math.sin(entity.f_19797_ * 0.1f) * 7.5);
	}
}
