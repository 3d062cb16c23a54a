package selnenor.vault.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * A plain effect with a category, a colour and its registry name; what it does comes from the
 * attribute modifiers added to it and from code that checks for it.
 */
public class BasicEffect extends MobEffect {

    public BasicEffect(MobEffectCategory category, int color, ResourceLocation id) {
        super(category, color);
        this.setRegistryName(id);
    }
}
