/*
 * Uses the vanilla bat renderer and bat model for the Gloomwing, replacing the skin and adding an
 * eyes overlay. Because the renderer is typed on Bat, m_5478_ returns the Gloomwing texture for
 * whatever Bat it receives.
 */
package selnenor.vault.entity.renderer.gloom;

import selnenor.vault.VaultMod;

import net.minecraft.client.model.BatModel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.BatRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ambient.Bat;

import org.jetbrains.annotations.NotNull;

public class GloomwingRenderer extends BatRenderer {
	
	private static final ResourceLocation TEXTURE_LOCATION = VaultMod.id("textures/entity/gloom/gloomwing.png");
	private static final RenderType EYES = RenderType.m_110488_(VaultMod.id("textures/entity/gloom/gloomwing_eyes.png"));

	public GloomwingRenderer(EntityRendererProvider.Context context) {
		super(context);
		// An anonymous subclass of the vanilla EyesLayer whose only change is returning the shared
		// EYES render type. The gloom EyesLayer in the other renderers takes that type as a
		// constructor argument instead.
		this.m_115326_(new EyesLayer<Bat, BatModel>(this) {
			@Override
			@NotNull
			public RenderType m_5708_() {
				return EYES;
			}
		});
	}

	@Override
	@NotNull
	public ResourceLocation m_5478_(@NotNull Bat entity) {
		return TEXTURE_LOCATION;
	}
}
