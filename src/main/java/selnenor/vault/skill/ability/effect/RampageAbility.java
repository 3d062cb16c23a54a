package selnenor.vault.skill.ability.effect;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.event.ActiveFlags;
import selnenor.vault.event.ActiveFlagsCheck;
import selnenor.vault.gear.unique.Spearhead;
import selnenor.vault.skill.ability.effect.spi.core.Ability;
import selnenor.vault.skill.ability.effect.spi.core.ToggleAbilityEffect;
import selnenor.vault.skill.ability.effect.spi.core.ToggleManaAbility;
import selnenor.vault.world.data.PlayerAbilitiesData;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A rampage toggled on and off, paid with mana per second. While it is on, the player's direct
 * melee hits deal more damage; each kind of rampage adds its own effect on top.
 */
@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public abstract class RampageAbility extends ToggleManaAbility {

    private float damageIncrease;

    public RampageAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, float manaCostPerSecond, float damageIncrease) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCostPerSecond);
        this.damageIncrease = damageIncrease;
    }

    protected RampageAbility() {
    }

    public float getDamageIncrease() {
        return this.damageIncrease;
    }

    /**
     * A hit the attacking player dealt with their own hand or weapon: not a projectile, not
     * magic, not thorns.
     */
    public static boolean isDirectMeleeHit(LivingHurtEvent event) {
        return event.getSource().m_7640_() instanceof Player player
                && event.getSource().m_7639_() == player
                && !event.getSource().m_19360_()
                && !event.getSource().m_19387_()
                && "player".equals(event.getSource().m_19385_());
    }

    /**
     * A hit that sets off the attacker's on-hit effects: a direct melee hit, or a player's javelin
     * hit that carries them (see {@link Spearhead#carriesOnHits}).
     */
    public static boolean isOnHit(LivingHurtEvent event) {
        return isDirectMeleeHit(event) || ActiveFlags.IS_JAVELIN_ATTACKING.isSet()
                && event.getSource().m_7639_() instanceof ServerPlayer player && Spearhead.carriesOnHits(player);
    }

    /**
     * Each active rampage of the attacker raises the damage of their direct melee swings, not of
     * the hits another hit or an ability makes (a sweep's share already carries the raise).
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHurt(LivingHurtEvent event) {
        if (!isDirectMeleeHit(event) || ActiveFlagsCheck.isAnyFlagActiveLuckyHit() || ActiveFlags.IS_AP_ATTACKING.isSet()
                || ActiveFlagsCheck.skipsDamageBoosts() || !(event.getSource().m_7639_() instanceof ServerPlayer player)
                || !RampageEffect.hasAnyRampageEffect(player)) {
            return;
        }

        float increase = 0.0F;

        for (RampageAbility ability : PlayerAbilitiesData.get(player.m_183503_()).getAbilities(player).getAll(RampageAbility.class, Ability::isActive)) {
            increase += ability.getDamageIncrease();
        }

        if (increase > 0.0F) {
            event.setAmount(event.getAmount() * (1.0F + increase));
        }
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        Adapters.FLOAT.writeBits(this.damageIncrease, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.damageIncrease = Adapters.FLOAT.readBits(buffer).orElse(0.0F);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.FLOAT.writeNbt(this.damageIncrease).ifPresent(tag -> nbt.m_128365_("damageIncrease", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.damageIncrease = Adapters.FLOAT.readNbt(nbt.m_128423_("damageIncrease")).orElse(0.0F);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.FLOAT.writeJson(this.damageIncrease).ifPresent(element -> json.add("damageIncrease", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.damageIncrease = Adapters.FLOAT.readJson(json.get("damageIncrease")).orElse(0.0F);
    }

    /**
     * The effect shown while a rampage is on.
     */
    public static class RampageEffect extends ToggleAbilityEffect {
        public RampageEffect(Class<? extends RampageAbility> abilityClass, int color, ResourceLocation id) {
            super(abilityClass, color, id);
        }

        public static boolean hasAnyRampageEffect(LivingEntity entity) {
            for (MobEffectInstance instance : entity.m_21220_()) {
                if (instance.m_19544_() instanceof RampageEffect) {
                    return true;
                }
            }

            return false;
        }
    }
}
