/*
 * A nova whose hit poisons instead of damaging at once. The hit receives the player, one mob and a
 * damage value. It pools that damage over a duration that is adjusted by effect-duration modifiers
 * and never shorter than 20 ticks. It then marks the mob with NOVA_DOT for the same ticks.
 * isPoisoned and markPoisoned let other code read and set that mark. durationTicks follows the
 * parent's data in the bit buffer, NBT and JSON.
 */
package selnenor.vault.skill.ability.effect;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.init.ModEffects;
import selnenor.vault.skill.ability.effect.spi.AbstractNovaAbility;
import selnenor.vault.util.calc.EffectDurationHelper;
import selnenor.vault.util.damage.DamageOverTimeHelper;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * A poison nova: instead of hitting at once, its damage poisons the enemies over the duration.
 * Poisoned enemies carry the nova poison mark while it lasts.
 */
public class NovaDotAbility extends AbstractNovaAbility {

    /**
     * This id is handed to DamageOverTimeHelper.applyPoison with each poison this nova applies.
     */
    public static final String SPELL_ID = "nova_dot";

    /**
     * This is the base poison duration in ticks before modifiers. It stays 0 when nothing could be
     * read.
     */
    private int durationTicks;

    public NovaDotAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, float manaCost,
                          float percentAbilityPowerDealt, float radius, float knockbackStrengthMultiplier, int durationTicks) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost, percentAbilityPowerDealt, radius, knockbackStrengthMultiplier);
        this.durationTicks = durationTicks;
    }

    public NovaDotAbility() {
    }

    public int getUnmodifiedDurationTicks() {
        return this.durationTicks;
    }

    /**
     * This tests only for the NOVA_DOT mark, not for the poison that DamageOverTimeHelper keeps.
     */
    public static boolean isPoisoned(LivingEntity entity) {
        return entity.m_21023_(ModEffects.NOVA_DOT);
    }

    public static void markPoisoned(LivingEntity entity, int ticks) {
        // The mark has amplifier 0, is not ambient, and shows both particles and icon.
        entity.m_7292_(new MobEffectInstance(ModEffects.NOVA_DOT, ticks, 0, false, true, true));
    }

    @Override
    protected void hit(ServerPlayer player, Mob mob, float damage) {
        // There is a floor of 20 ticks. A base of 0, or modifiers that bring it under 20, still
        // give 20 ticks, while a base of 100 with no modifier stays at 100.
        int ticks = Math.max(20, EffectDurationHelper.adjustEffectDurationFloor(player, this.durationTicks));
        // pooled(damage, 1.0F) hands the full nova damage to the poison, which spreads it over
        // ticks instead of dealing it at once.
        DamageOverTimeHelper.applyPoison(mob, player, DamageOverTimeHelper.PoisonDamage.pooled(damage, 1.0F), ticks, SPELL_ID, 1);
        // The mark uses the same ticks as the poison, so both last equally long.
        markPoisoned(mob, ticks);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // The segmented int must be read back with the same adapter in readBits, right after the
        // parent's data.
        Adapters.INT_SEGMENTED_7.writeBits(this.durationTicks, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.durationTicks = Adapters.INT_SEGMENTED_7.readBits(buffer).orElse(0);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.INT.writeNbt(this.durationTicks).ifPresent(tag -> nbt.m_128365_("durationTicks", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // An absent key gives 0, which hit still raises to 20 ticks.
        this.durationTicks = Adapters.INT.readNbt(nbt.m_128423_("durationTicks")).orElse(0);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.INT.writeJson(this.durationTicks).ifPresent(element -> json.add("durationTicks", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.durationTicks = Adapters.INT.readJson(json.get("durationTicks")).orElse(0);
    }
}
