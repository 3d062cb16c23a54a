/*
 * Reuses AbsoptionMobEffect's behaviour as a beneficial effect with the given color, tagged with
 * the given registry id.
 */
package selnenor.vault.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.AbsoptionMobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class AbsorptionEffect extends AbsoptionMobEffect {
    public AbsorptionEffect(ResourceLocation id, int color) {
        super(MobEffectCategory.BENEFICIAL, color);
        this.setRegistryName(id);
    }
}
