/*
 * Stores the tuning of stonefall abilities and deals the landing strike. Duration and radius each
 * have a raw getter and one adjusted for a given entity through EffectDurationHelper or
 * AreaOfEffectHelper, while knockbackMultiplier and damageReduction are only returned raw.
 * dealMeteorStrike is a static helper that takes the player and a target list already chosen by
 * its caller; it selects no targets itself. The four values are written and read after the
 * superclass's data in one fixed order in each format.
 */
package selnenor.vault.skill.ability.effect.spi;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.ability.effect.spi.core.InstantManaAbility;
import selnenor.vault.util.calc.AreaOfEffectHelper;
import selnenor.vault.util.calc.EffectDurationHelper;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

/**
 * Base of the stonefall abilities: for a while the player falls like a stone, knocking mobs
 * around the landing away and taking less damage.
 */
public abstract class AbstractStonefallAbility extends InstantManaAbility {

    /**
     * Base length in ticks before EffectDurationHelper adjusts it.
     */
    private int durationTicks;
    private float knockbackMultiplier;
    private float radius;
    /**
     * Only stored and returned here; nothing in this class applies it.
     */
    private float damageReduction;

    public AbstractStonefallAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, float manaCost, int durationTicks, float knockbackMultiplier, float radius, float damageReduction) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost);
        this.durationTicks = durationTicks;
        this.knockbackMultiplier = knockbackMultiplier;
        this.radius = radius;
        this.damageReduction = damageReduction;
    }

    /**
     * All four fields stay 0 until a read method fills them.
     */
    protected AbstractStonefallAbility() {
    }

    /**
     * The landing's impact: every target takes the player's attack damage as an area attack of the
     * player.
     */
    protected static void dealMeteorStrike(net.minecraft.server.level.ServerPlayer player, java.util.List<LivingEntity> targets) {
        // One value serves every target: with attack damage 8 and three targets, each takes 8, the
        // damage is not split.
        float damage = (float) player.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_);
        // Nothing happens when the player has no positive attack damage or the list is empty.
        if (damage <= 0.0F || targets.isEmpty()) {
            return;
        }
        // The hits run inside IS_AOE_ATTACKING.runIfNotSet, so whether they happen depends on that
        // flag's state when the strike lands.
        selnenor.vault.event.ActiveFlags.IS_AOE_ATTACKING.runIfNotSet(() -> targets.forEach(target ->
                target.m_6469_(net.minecraft.world.damagesource.DamageSource.m_19344_(player), damage)));
    }

    public int getUnmodifiedDurationTicks() {
        return this.durationTicks;
    }

    public int getDurationTicks(LivingEntity entity) {
        // Returns whole ticks from the helper's floor variant, adjusted for the entity.
        return EffectDurationHelper.adjustEffectDurationFloor(entity, this.durationTicks);
    }

    public float getKnockbackMultiplier() {
        return this.knockbackMultiplier;
    }

    public float getUnmodifiedRadius() {
        return this.radius;
    }

    public float getRadius(LivingEntity entity) {
        // This ability is passed along so the helper can adjust the base radius for it and for the
        // entity.
        return AreaOfEffectHelper.adjustAreaOfEffect(entity, this, this.radius);
    }

    public float getDamageReduction() {
        return this.damageReduction;
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // INT for the duration, FLOAT for the rest; readBits must mirror both the order and the
        // adapters.
        Adapters.INT.writeBits(this.durationTicks, buffer);
        Adapters.FLOAT.writeBits(this.knockbackMultiplier, buffer);
        Adapters.FLOAT.writeBits(this.radius, buffer);
        Adapters.FLOAT.writeBits(this.damageReduction, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // A value the buffer can't supply reads back as 0.
        this.durationTicks = Adapters.INT.readBits(buffer).orElse(0);
        this.knockbackMultiplier = Adapters.FLOAT.readBits(buffer).orElse(0.0F);
        this.radius = Adapters.FLOAT.readBits(buffer).orElse(0.0F);
        this.damageReduction = Adapters.FLOAT.readBits(buffer).orElse(0.0F);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // If the superclass yields no tag, none of these fields is written either.
        return super.writeNbt().map(nbt -> {
            Adapters.INT.writeNbt(this.durationTicks).ifPresent(tag -> nbt.m_128365_("durationTicks", tag));
            Adapters.FLOAT.writeNbt(this.knockbackMultiplier).ifPresent(tag -> nbt.m_128365_("knockbackMultiplier", tag));
            Adapters.FLOAT.writeNbt(this.radius).ifPresent(tag -> nbt.m_128365_("radius", tag));
            Adapters.FLOAT.writeNbt(this.damageReduction).ifPresent(tag -> nbt.m_128365_("damageReduction", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // Keys must match those in writeNbt; an absent key sets the field to 0.
        this.durationTicks = Adapters.INT.readNbt(nbt.m_128423_("durationTicks")).orElse(0);
        this.knockbackMultiplier = Adapters.FLOAT.readNbt(nbt.m_128423_("knockbackMultiplier")).orElse(0.0F);
        this.radius = Adapters.FLOAT.readNbt(nbt.m_128423_("radius")).orElse(0.0F);
        this.damageReduction = Adapters.FLOAT.readNbt(nbt.m_128423_("damageReduction")).orElse(0.0F);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        // As with NBT, an empty result from the superclass means nothing is written.
        return super.writeJson().map(json -> {
            Adapters.INT.writeJson(this.durationTicks).ifPresent(element -> json.add("durationTicks", element));
            Adapters.FLOAT.writeJson(this.knockbackMultiplier).ifPresent(element -> json.add("knockbackMultiplier", element));
            Adapters.FLOAT.writeJson(this.radius).ifPresent(element -> json.add("radius", element));
            Adapters.FLOAT.writeJson(this.damageReduction).ifPresent(element -> json.add("damageReduction", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // Keys must match writeJson; a missing member sets the field to 0.
        this.durationTicks = Adapters.INT.readJson(json.get("durationTicks")).orElse(0);
        this.knockbackMultiplier = Adapters.FLOAT.readJson(json.get("knockbackMultiplier")).orElse(0.0F);
        this.radius = Adapters.FLOAT.readJson(json.get("radius")).orElse(0.0F);
        this.damageReduction = Adapters.FLOAT.readJson(json.get("damageReduction")).orElse(0.0F);
    }
}
