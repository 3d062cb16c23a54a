/*
 * Renders the plain Jack mob as a humanoid with a fixed skin, an eyes overlay and armor. The main
 * model and both armor models are baked from the mod's JACK layer. m_6086_ always returns 15.
 */
package selnenor.vault.entity.renderer.gloom;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.gloom.JackEntity;
import selnenor.vault.entity.model.ModModelLayers;
import selnenor.vault.entity.model.gloom.EyesLayer;
import selnenor.vault.entity.model.gloom.JackModel;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public class JackRenderer extends HumanoidMobRenderer<JackEntity, JackModel> {
	
	private static final ResourceLocation TEXTURE_LOCATION = VaultMod.id("textures/entity/gloom/jack.png");
	private static final RenderType EYES = RenderType.m_110488_(VaultMod.id("textures/entity/gloom/jack_eyes.png"));

	public JackRenderer(EntityRendererProvider.Context context) {
		super(context, new JackModel(context.m_174023_(ModModelLayers.JACK)), 0.5f);
		this.m_115326_(new EyesLayer<JackEntity, JackModel>(this, EYES));
		// The inner and outer armor models are separate JackModel instances baked from the same
		// JACK layer, so both armor passes use Jack's own body shape.
		this.m_115326_(new HumanoidArmorLayer<JackEntity, JackModel, JackModel>(this, new JackModel(context.m_174023_(ModModelLayers.JACK)), new JackModel(context.m_174023_(ModModelLayers.JACK))));
	}

	@Override
	@NotNull
	public ResourceLocation m_5478_(JackEntity entity) {
		return TEXTURE_LOCATION;
	}

	@Override
	protected int m_6086_(JackEntity entity, BlockPos pos) {
		// Always 15, whatever the entity or the position.
		return 15;
	}
}
