/*
 * Renders the Craftenstein mob as a humanoid with one fixed skin, a glowing eyes overlay and any
 * armor it wears. The constructor bakes CraftensteinModel from its own model layer and then
 * registers an eyes layer and an armor layer over the base model. m_5478_ returns the same texture
 * for every entity.
 */
package selnenor.vault.entity.renderer.gloom;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.gloom.CraftensteinEntity;
import selnenor.vault.entity.model.ModModelLayers;
import selnenor.vault.entity.model.gloom.CraftensteinModel;
import selnenor.vault.entity.model.gloom.EyesLayer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public class CraftensteinRenderer extends HumanoidMobRenderer<CraftensteinEntity, CraftensteinModel> {
	
	private static final ResourceLocation TEXTURE_LOCATION = VaultMod.id("textures/entity/gloom/craftenstein.png");
	/**
	 * Built once when the class loads and shared by every renderer instance. It comes from a
	 * separate eyes texture, not from the main skin.
	 */
	private static final RenderType EYES = RenderType.m_110488_(VaultMod.id("textures/entity/gloom/craftenstein_eyes.png"));

	public CraftensteinRenderer(EntityRendererProvider.Context context) {
		// The model is baked from the mod's own CRAFTENSTEIN layer, and 0.5f goes to the
		// superclass together with it.
		super(context, new CraftensteinModel(context.m_174023_(ModModelLayers.CRAFTENSTEIN)), 0.5f);
		// The eyes layer is registered before the armor layer, so the two layers are added in that
		// order.
		this.m_115326_(new EyesLayer<CraftensteinEntity, CraftensteinModel>(this, EYES));
		// HumanoidArmorLayer takes an inner and an outer model, baked from the game's inflated
		// inner and outer armor layers, so the two armor layers do not lie flush on each other.
		this.m_115326_(new HumanoidArmorLayer<CraftensteinEntity, CraftensteinModel, HumanoidModel<CraftensteinEntity>>(this, new HumanoidModel<>(context.m_174023_(ModelLayers.f_171164_)), new HumanoidModel<>(context.m_174023_(ModelLayers.f_171165_))));
	}

	@Override
	@NotNull
	public ResourceLocation m_5478_(CraftensteinEntity entity) {
		// The texture never depends on the entity's state.
		return TEXTURE_LOCATION;
	}
}
