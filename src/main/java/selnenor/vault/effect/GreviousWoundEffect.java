/*
 * Declares a plain status effect from category, color and registry name, adding no attributes or
 * tick behavior.
 */
package selnenor.vault.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class GreviousWoundEffect extends MobEffect {
	public GreviousWoundEffect(MobEffectCategory typeIn, int color, ResourceLocation id) {
		super(typeIn, color);
		this.setRegistryName(id);
	}
}
