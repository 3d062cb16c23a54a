/*
 * Holds a base radius and a base duration in ticks, and scales each for a given entity through
 * AreaOfEffectHelper and EffectDurationHelper without changing the stored value. The two values
 * travel in the bit, NBT and JSON forms, each after the parent's own fields, and a missing value
 * reads back as 0.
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
 * Base of the taunt abilities: mobs within the radius are drawn to attack something else for the
 * duration.
 */
public abstract class AbstractTauntAbility extends InstantManaAbility {

    /**
     * Base radius as configured; getRadius returns the caster-scaled value.
     */
    private float radius;
    /**
     * Base duration in ticks; getDurationTicks returns the caster-scaled value.
     */
    private int durationTicks;

    /**
     * The first five arguments go unchanged to InstantManaAbility; only radius and duration are
     * kept here.
     */
    public AbstractTauntAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, float manaCost, float radius, int durationTicks) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost);
        this.radius = radius;
        this.durationTicks = durationTicks;
    }

    /**
     * Leaves radius and duration at 0 until one of the read methods sets them.
     */
    protected AbstractTauntAbility() {
    }

    public float getUnmodifiedRadius() {
        return this.radius;
    }

    /**
     * Passes this ability along with the entity, so the helper can scale differently per ability;
     * repeated calls never compound because the field is never written.
     */
    public float getRadius(LivingEntity entity) {
        return AreaOfEffectHelper.adjustAreaOfEffect(entity, this, this.radius);
    }

    public int getUnmodifiedDurationTicks() {
        return this.durationTicks;
    }

    /**
     * Unlike getRadius, the duration helper receives only the entity and the base ticks, not the
     * ability.
     */
    public int getDurationTicks(LivingEntity entity) {
        return EffectDurationHelper.adjustEffectDurationFloor(entity, this.durationTicks);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        // The parent writes first, so the stream holds parent fields, then radius, then duration;
        // readBits must read in exactly this order or every later field shifts.
        super.writeBits(buffer);
        Adapters.FLOAT.writeBits(this.radius, buffer);
        Adapters.INT.writeBits(this.durationTicks, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // A value the adapter cannot read becomes 0, not an error.
        this.radius = Adapters.FLOAT.readBits(buffer).orElse(0.0F);
        this.durationTicks = Adapters.INT.readBits(buffer).orElse(0);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // If the parent yields no tag, map skips the lambda and neither field is written; each
        // field is added only when its adapter produces a value.
        return super.writeNbt().map(nbt -> {
            Adapters.FLOAT.writeNbt(this.radius).ifPresent(tag -> nbt.m_128365_("radius", tag));
            Adapters.INT.writeNbt(this.durationTicks).ifPresent(tag -> nbt.m_128365_("durationTicks", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // An absent or unreadable key leaves the field at 0.
        this.radius = Adapters.FLOAT.readNbt(nbt.m_128423_("radius")).orElse(0.0F);
        this.durationTicks = Adapters.INT.readNbt(nbt.m_128423_("durationTicks")).orElse(0);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        // Same shape as writeNbt: nothing is added when the parent yields no JSON object.
        return super.writeJson().map(json -> {
            Adapters.FLOAT.writeJson(this.radius).ifPresent(element -> json.add("radius", element));
            Adapters.INT.writeJson(this.durationTicks).ifPresent(element -> json.add("durationTicks", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // A missing key gives 0 for that field.
        this.radius = Adapters.FLOAT.readJson(json.get("radius")).orElse(0.0F);
        this.durationTicks = Adapters.INT.readJson(json.get("durationTicks")).orElse(0);
    }
}
