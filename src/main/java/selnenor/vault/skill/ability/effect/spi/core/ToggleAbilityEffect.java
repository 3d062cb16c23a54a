package selnenor.vault.skill.ability.effect.spi.core;

import selnenor.vault.effect.InfiniteDurationEffect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * The effect shown while a toggled ability is on. It lasts until the ability removes it, and
 * knows which ability it belongs to.
 */
public class ToggleAbilityEffect extends InfiniteDurationEffect {

    private final Class<? extends Ability> abilityClass;

    public ToggleAbilityEffect(Class<? extends Ability> abilityClass, int color, ResourceLocation id) {
        super(MobEffectCategory.BENEFICIAL, color, id);
        this.abilityClass = abilityClass;
    }

    public Class<? extends Ability> getAbilityClass() {
        return this.abilityClass;
    }
}
