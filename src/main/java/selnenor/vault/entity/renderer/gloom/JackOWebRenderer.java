/*
 * Spider-shaped renderer for JackOWebEntity. It reuses SpiderRenderer with the mod's JACK_O_WEB
 * model layer, supplies its own texture and fixes m_6086_ at 15.
 */
package selnenor.vault.entity.renderer.gloom;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.gloom.JackOWebEntity;
import selnenor.vault.entity.model.ModModelLayers;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.SpiderRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public class JackOWebRenderer extends SpiderRenderer<JackOWebEntity> {
	
	private static final ResourceLocation TEXTURE_LOCATION = VaultMod.id("textures/entity/gloom/jack_o_web.png");

	public JackOWebRenderer(EntityRendererProvider.Context context) {
		super(context, ModModelLayers.JACK_O_WEB);
	}

	@Override
	@NotNull
	public ResourceLocation m_5478_(JackOWebEntity entity) {
		return TEXTURE_LOCATION;
	}

	@Override
	protected int m_6086_(JackOWebEntity entity, BlockPos pos) {
		// Always 15, whatever the entity or the position.
		return 15;
	}
}
