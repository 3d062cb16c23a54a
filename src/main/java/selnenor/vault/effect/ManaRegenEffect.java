/*
 * Gives mana to players every tick while the effect is active, on the server only. The amount
 * grows linearly with the amplifier. The short constructor uses 0.5 per tick.
 */
package selnenor.vault.effect;

import selnenor.vault.mana.Mana;
import selnenor.vault.mana.ManaAction;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class ManaRegenEffect extends MobEffect {

    private final float baseRegenPerTick;

    public ManaRegenEffect(ResourceLocation key, MobEffectCategory category, int color,
                           float baseRegenPerTick) {
        super(category, color);
        this.setRegistryName(key);
        this.baseRegenPerTick = baseRegenPerTick;
    }

    public ManaRegenEffect(ResourceLocation key, MobEffectCategory category, int color) {
        this(key, category, color, 0.5f);
    }

    @Override
    public void m_6742_(LivingEntity livingEntity, int amplifier) {
        // Skips the client, so mana is only changed on the server.
        if (livingEntity.m_183503_().m_5776_()) {
            return;
        }
        // Non-player entities carry the effect but gain nothing.
        if (!(livingEntity instanceof Player player)) {
            return;
        }

        // With the default base 0.5 and amplifier 2, this gives 0.5 × 3 = 1.5 mana per tick.
        float regenAmount = baseRegenPerTick * (amplifier + 1);
        Mana.increase(player, ManaAction.POSITIVE_GAME_MECHANIC, regenAmount);
    }

    @Override
    public boolean m_6584_(int pDuration, int pAmplifier) {
        return true;
    }
}
