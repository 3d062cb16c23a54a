/*
 * Stores the tuning of storm arrow abilities and gives the direction the arrow is shot in. The
 * damage share is a pair of bounds, lower and upper fractions of ability power, stored and
 * returned as given; radius and duration each have a raw getter and one adjusted for an entity,
 * while the interval between strikes is only returned raw. All five values go through bit, NBT and
 * JSON forms after the superclass's data in one fixed order.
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
 * Base of the storm arrow abilities: a shot that calls a storm striking the area around where it
 * lands, every interval for the duration, for a share of ability power between the bounds.
 */
public abstract class AbstractStormArrowAbility extends InstantManaAbility {

    /**
     * Lower fraction of ability power per strike; with 0.2 and ability power 100 the lower bound
     * is 20.
     */
    private float percentAbilityPowerDealtMin;
    /**
     * Upper fraction; with 0.5 and ability power 100 the upper bound is 50.
     */
    private float percentAbilityPowerDealtMax;
    /**
     * Base radius before AreaOfEffectHelper adjusts it for the caster.
     */
    private float radius;
    /**
     * Total length in ticks before EffectDurationHelper adjusts it; saved under the key duration.
     */
    private int duration;
    /**
     * Ticks between strikes, never adjusted per entity; duration 100 with interval 20 spans five
     * intervals.
     */
    private int intervalTicks;

    public AbstractStormArrowAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, float manaCost, float percentAbilityPowerDealtMin, float percentAbilityPowerDealtMax, float radius, int duration, int intervalTicks) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost);
        this.percentAbilityPowerDealtMin = percentAbilityPowerDealtMin;
        this.percentAbilityPowerDealtMax = percentAbilityPowerDealtMax;
        this.radius = radius;
        this.duration = duration;
        this.intervalTicks = intervalTicks;
    }

    /**
     * All five fields stay 0 until a read method fills them.
     */
    protected AbstractStormArrowAbility() {
    }

    /** The arrow leaves the player's eyes along their view: pitch, then yaw. */
    public net.minecraft.world.phys.Vec2 getShootRotation(net.minecraft.server.level.ServerPlayer player) {
        // Read from the player at call time, so the shot follows where the player is looking when
        // this is called.
        return new net.minecraft.world.phys.Vec2(player.m_146909_(), player.m_146908_());
    }

    public float getAbilityPowerPercentMin() {
        return this.percentAbilityPowerDealtMin;
    }

    public float getAbilityPowerPercentMax() {
        return this.percentAbilityPowerDealtMax;
    }

    public float getUnmodifiedRadius() {
        return this.radius;
    }

    /**
     * This ability is passed along so the helper can adjust the base radius for it and for the
     * entity.
     */
    public float getRadius(LivingEntity entity) {
        return AreaOfEffectHelper.adjustAreaOfEffect(entity, this, this.radius);
    }

    public int getUnmodifiedDuration() {
        return this.duration;
    }

    public int getDuration(LivingEntity entity) {
        // Returns whole ticks from the helper's floor variant, adjusted for the entity.
        return EffectDurationHelper.adjustEffectDurationFloor(entity, this.duration);
    }

    public int getIntervalTicks() {
        return this.intervalTicks;
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        // Two bounds and the radius as FLOAT, then duration and interval as INT; readBits must
        // mirror both the order and the adapters.
        super.writeBits(buffer);
        Adapters.FLOAT.writeBits(this.percentAbilityPowerDealtMin, buffer);
        Adapters.FLOAT.writeBits(this.percentAbilityPowerDealtMax, buffer);
        Adapters.FLOAT.writeBits(this.radius, buffer);
        Adapters.INT.writeBits(this.duration, buffer);
        Adapters.INT.writeBits(this.intervalTicks, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // A value the buffer can't supply reads back as 0, for the bounds as well as the tick
        // counts.
        this.percentAbilityPowerDealtMin = Adapters.FLOAT.readBits(buffer).orElse(0.0F);
        this.percentAbilityPowerDealtMax = Adapters.FLOAT.readBits(buffer).orElse(0.0F);
        this.radius = Adapters.FLOAT.readBits(buffer).orElse(0.0F);
        this.duration = Adapters.INT.readBits(buffer).orElse(0);
        this.intervalTicks = Adapters.INT.readBits(buffer).orElse(0);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // If the superclass yields no tag, none of these fields is written either.
        return super.writeNbt().map(nbt -> {
            Adapters.FLOAT.writeNbt(this.percentAbilityPowerDealtMin).ifPresent(tag -> nbt.m_128365_("percentAbilityPowerDealtMin", tag));
            Adapters.FLOAT.writeNbt(this.percentAbilityPowerDealtMax).ifPresent(tag -> nbt.m_128365_("percentAbilityPowerDealtMax", tag));
            Adapters.FLOAT.writeNbt(this.radius).ifPresent(tag -> nbt.m_128365_("radius", tag));
            Adapters.INT.writeNbt(this.duration).ifPresent(tag -> nbt.m_128365_("duration", tag));
            Adapters.INT.writeNbt(this.intervalTicks).ifPresent(tag -> nbt.m_128365_("intervalTicks", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // Keys must match those in writeNbt; an absent key sets the field to 0.
        this.percentAbilityPowerDealtMin = Adapters.FLOAT.readNbt(nbt.m_128423_("percentAbilityPowerDealtMin")).orElse(0.0F);
        this.percentAbilityPowerDealtMax = Adapters.FLOAT.readNbt(nbt.m_128423_("percentAbilityPowerDealtMax")).orElse(0.0F);
        this.radius = Adapters.FLOAT.readNbt(nbt.m_128423_("radius")).orElse(0.0F);
        this.duration = Adapters.INT.readNbt(nbt.m_128423_("duration")).orElse(0);
        this.intervalTicks = Adapters.INT.readNbt(nbt.m_128423_("intervalTicks")).orElse(0);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        // As with NBT, an empty result from the superclass means nothing is written.
        return super.writeJson().map(json -> {
            Adapters.FLOAT.writeJson(this.percentAbilityPowerDealtMin).ifPresent(element -> json.add("percentAbilityPowerDealtMin", element));
            Adapters.FLOAT.writeJson(this.percentAbilityPowerDealtMax).ifPresent(element -> json.add("percentAbilityPowerDealtMax", element));
            Adapters.FLOAT.writeJson(this.radius).ifPresent(element -> json.add("radius", element));
            Adapters.INT.writeJson(this.duration).ifPresent(element -> json.add("duration", element));
            Adapters.INT.writeJson(this.intervalTicks).ifPresent(element -> json.add("intervalTicks", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // Keys must match writeJson; a missing member sets the field to 0.
        this.percentAbilityPowerDealtMin = Adapters.FLOAT.readJson(json.get("percentAbilityPowerDealtMin")).orElse(0.0F);
        this.percentAbilityPowerDealtMax = Adapters.FLOAT.readJson(json.get("percentAbilityPowerDealtMax")).orElse(0.0F);
        this.radius = Adapters.FLOAT.readJson(json.get("radius")).orElse(0.0F);
        this.duration = Adapters.INT.readJson(json.get("duration")).orElse(0);
        this.intervalTicks = Adapters.INT.readJson(json.get("intervalTicks")).orElse(0);
    }
}
