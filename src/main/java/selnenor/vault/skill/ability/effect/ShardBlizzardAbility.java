/*
 * Configures and fires a blizzard-type VaultStormArrow from the casting server player. doAction
 * reads this ability's stored settings and adjusts the radius and durations for the caster through
 * the area and duration helpers. It copies them all onto a new arrow that cannot be picked up,
 * spawns it and plays a sound. The eleven settings travel through three paired formats. The bit
 * reader must consume fields in exactly the write order, while the NBT and JSON readers look up
 * keys and fall back to fixed defaults.
 */
package selnenor.vault.skill.ability.effect;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.entity.entity.VaultStormArrow;
import selnenor.vault.skill.ability.effect.spi.core.Ability;
import selnenor.vault.skill.ability.effect.spi.core.InstantManaAbility;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.util.calc.AreaOfEffectHelper;
import selnenor.vault.util.calc.EffectDurationHelper;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.Vec2;

public class ShardBlizzardAbility extends InstantManaAbility {
    /**
     * Speed handed to the arrow's launch call, copied as stored with no per-caster adjustment.
     */
    private float throwPower;
    /**
     * Base radius before any AreaOfEffectHelper adjustment; getRadius returns the adjusted value
     * used at cast time.
     */
    private float radius;
    /**
     * Base cloud lifetime; the caster-adjusted value goes both to the arrow and to the cooldown
     * delay in the action result.
     */
    private int cloudDuration;
    private int intervalTicks;
    /**
     * slowDuration and frostbiteDuration are stored unadjusted and scaled per caster by
     * EffectDurationHelper at cast time; amplifier and the interval fields reach the arrow exactly
     * as stored.
     */
    private int slowDuration;
    private int frostbiteDuration;
    private int amplifier;
    private int intervalHypothermiaTicks;
    private float frostbiteChance;
    /**
     * Stored as a double but narrowed to float when handed to the arrow in doAction.
     */
    private double damagePerShard;
    private float percentAttackDamageDealt;

    public ShardBlizzardAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks,
            float manaCost, float throwPower, float radius, int cloudDuration, int intervalTicks, int slowDuration,
            int frostbiteDuration, int amplifier, int intervalHypothermiaTicks, float frostbiteChance,
            double damagePerShard, float percentAttackDamageDealt) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost);
        this.throwPower = throwPower;
        this.radius = radius;
        this.cloudDuration = cloudDuration;
        this.intervalTicks = intervalTicks;
        this.slowDuration = slowDuration;
        this.frostbiteDuration = frostbiteDuration;
        this.amplifier = amplifier;
        this.intervalHypothermiaTicks = intervalHypothermiaTicks;
        this.frostbiteChance = frostbiteChance;
        this.damagePerShard = damagePerShard;
        this.percentAttackDamageDealt = percentAttackDamageDealt;
    }

    /**
     * Leaves every field at its Java default of zero until readBits, readNbt or readJson assigns
     * it.
     */
    public ShardBlizzardAbility() {}

    public float getThrowPower() {
        return this.throwPower;
    }

    public float getUnmodifiedRadius() {
        return this.radius;
    }

    /**
     * Non-living attackers get the stored radius unchanged, e.g. 4.0 from the NBT or JSON default;
     * living ones get AreaOfEffectHelper's adjustment of it.
     */
    public float getRadius(Entity attacker) {
        float realRadius = this.getUnmodifiedRadius();
        if (attacker instanceof LivingEntity livingEntity) {
            realRadius = AreaOfEffectHelper.adjustAreaOfEffect(livingEntity, this, realRadius);
        }

        return realRadius;
    }

    public int getUnmodifiedDuration() {
        return this.cloudDuration;
    }

    /**
     * Caster-adjusted cloud duration; getUnmodifiedDuration keeps the raw stored value, e.g. 120
     * ticks when loaded without a cloudDuration key.
     */
    public int getDuration(LivingEntity entity) {
        return EffectDurationHelper.adjustEffectDurationFloor(entity, this.getUnmodifiedDuration());
    }

    public int getIntervalTicks() {
        return this.intervalTicks;
    }

    public int getSlowDuration(LivingEntity entity) {
        return EffectDurationHelper.adjustEffectDurationFloor(entity, this.slowDuration);
    }

    public int getUnmodifiedSlowDuration() {
        return this.slowDuration;
    }

    public int getFrostbiteDuration(LivingEntity entity) {
        return EffectDurationHelper.adjustEffectDurationFloor(entity, this.frostbiteDuration);
    }

    public int getUnmodifiedFrostbiteDuration() {
        return this.frostbiteDuration;
    }

    public int getAmplifier() {
        return this.amplifier;
    }

    public int getIntervalHypothermiaTicks() {
        return this.intervalHypothermiaTicks;
    }

    public float getFrostbiteChance() {
        return this.frostbiteChance;
    }

    public double getDamagePerShard() {
        return this.damagePerShard;
    }

    public float getPercentAttackDamageDealt() {
        return this.percentAttackDamageDealt;
    }

    /**
     * Packs the two player rotation getters into a Vec2; doAction passes its first field and then
     * its second to the arrow's launch call, so this order must match that call.
     */
    public Vec2 getShootRotation(ServerPlayer player) {
        return new Vec2(player.m_146909_(), player.m_146908_());
    }

    @Override
    protected Ability.ActionResult doAction(SkillContext context) {
        // Only a ServerPlayer source can cast; any other source leaves the Optional empty and the
        // action reports fail without spawning anything.
        return context.getSource()
                .<ServerPlayer>as(ServerPlayer.class)
                .map(player -> {
                    // Computed once so that the arrow's lifetime and the cooldown delay returned
                    // below use the same value.
                    int duration = this.getDuration(player);
                    VaultStormArrow arrow = new VaultStormArrow(player.f_19853_, player);
                    // Defaults to false when getVault finds no vault for the level, so outside a
                    // PvP vault the arrow's PvP flag stays off.
                    boolean allowPvP = VaultUtils.getVault(player.f_19853_).map(VaultUtils::isPvPVault).orElse(false);
                    arrow.setAllowPvP(allowPvP);
                    Vec2 shootRotation = this.getShootRotation(player);
                    // Aims the arrow from the player with getShootRotation's two values and
                    // throwPower; the other two numeric arguments are fixed at 0.0F.
                    arrow.m_37251_(player, shootRotation.f_82470_, shootRotation.f_82471_, 0.0F, this.getThrowPower(), 0.0F);
                    arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
                    arrow.setStormArrowType(VaultStormArrow.StormType.BLIZZARD);
                    // Radius and the slow and frostbite durations are caster-adjusted; the
                    // interval, amplifier and chance values go across exactly as stored.
                    arrow.setDuration(duration);
                    arrow.setRadius(this.getRadius(player));
                    arrow.setIntervalTicks(this.getIntervalTicks());
                    arrow.setSlowDuration(this.getSlowDuration(player));
                    arrow.setFrostbiteDuration(this.getFrostbiteDuration(player));
                    arrow.setAmplifier(this.getAmplifier());
                    arrow.setIntervalHypothermiaTicks(this.getIntervalHypothermiaTicks());
                    arrow.setFrostbiteChance(this.getFrostbiteChance());
                    // damagePerShard is narrowed from double to float here; both damage values
                    // default to 0.0 when absent from NBT or JSON.
                    arrow.setShardBlizzardDamage((float) this.getDamagePerShard(), this.getPercentAttackDamageDealt());
                    // Spawns the configured arrow into the player's level, then passes a sound
                    // event to the level for the player under SoundSource.PLAYERS.
                    player.f_19853_.m_7967_(arrow);
                    player.f_19853_.m_6269_(null, player, SoundEvents.f_11847_, SoundSource.PLAYERS, 1.0F, 1.25F);
                    // Success with the cooldown delayed by the adjusted cloud duration, e.g. 120
                    // ticks for an unadjusted default cloud.
                    return Ability.ActionResult.successCooldownDelayed(duration);
                })
                .orElse(Ability.ActionResult.fail());
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        // This order is the wire format: readBits must read the same types in the same order after
        // the superclass's fields, or every later value is misread.
        super.writeBits(buffer);
        Adapters.FLOAT.writeBits(this.throwPower, buffer);
        Adapters.FLOAT.writeBits(this.radius, buffer);
        Adapters.INT.writeBits(this.cloudDuration, buffer);
        Adapters.INT.writeBits(this.intervalTicks, buffer);
        Adapters.INT.writeBits(this.slowDuration, buffer);
        Adapters.INT.writeBits(this.frostbiteDuration, buffer);
        Adapters.INT.writeBits(this.amplifier, buffer);
        Adapters.INT.writeBits(this.intervalHypothermiaTicks, buffer);
        Adapters.FLOAT.writeBits(this.frostbiteChance, buffer);
        Adapters.DOUBLE.writeBits(this.damagePerShard, buffer);
        Adapters.FLOAT.writeBits(this.percentAttackDamageDealt, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // An empty result from any adapter throws here instead of substituting a default, unlike
        // readNbt and readJson.
        this.throwPower = Adapters.FLOAT.readBits(buffer).orElseThrow();
        this.radius = Adapters.FLOAT.readBits(buffer).orElseThrow();
        this.cloudDuration = Adapters.INT.readBits(buffer).orElseThrow();
        this.intervalTicks = Adapters.INT.readBits(buffer).orElseThrow();
        this.slowDuration = Adapters.INT.readBits(buffer).orElseThrow();
        this.frostbiteDuration = Adapters.INT.readBits(buffer).orElseThrow();
        this.amplifier = Adapters.INT.readBits(buffer).orElseThrow();
        this.intervalHypothermiaTicks = Adapters.INT.readBits(buffer).orElseThrow();
        this.frostbiteChance = Adapters.FLOAT.readBits(buffer).orElseThrow();
        this.damagePerShard = Adapters.DOUBLE.readBits(buffer).orElseThrow();
        this.percentAttackDamageDealt = Adapters.FLOAT.readBits(buffer).orElseThrow();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // Fields are added only when the superclass produced a tag; if super.writeNbt is empty the
        // result stays empty. Key names must match those in readNbt.
        return super.writeNbt().map(nbt -> {
            Adapters.FLOAT.writeNbt(this.throwPower).ifPresent(tag -> nbt.m_128365_("throwPower", tag));
            Adapters.FLOAT.writeNbt(this.radius).ifPresent(tag -> nbt.m_128365_("radius", tag));
            Adapters.INT.writeNbt(this.cloudDuration).ifPresent(tag -> nbt.m_128365_("cloudDuration", tag));
            Adapters.INT.writeNbt(this.intervalTicks).ifPresent(tag -> nbt.m_128365_("intervalTicks", tag));
            Adapters.INT.writeNbt(this.slowDuration).ifPresent(tag -> nbt.m_128365_("slowDuration", tag));
            Adapters.INT.writeNbt(this.frostbiteDuration).ifPresent(tag -> nbt.m_128365_("frostbiteDuration", tag));
            Adapters.INT.writeNbt(this.amplifier).ifPresent(tag -> nbt.m_128365_("amplifier", tag));
            Adapters.INT.writeNbt(this.intervalHypothermiaTicks)
                    .ifPresent(tag -> nbt.m_128365_("intervalHypothermiaTicks", tag));
            Adapters.FLOAT.writeNbt(this.frostbiteChance).ifPresent(tag -> nbt.m_128365_("frostbiteChance", tag));
            Adapters.DOUBLE.writeNbt(this.damagePerShard).ifPresent(tag -> nbt.m_128365_("damagePerShard", tag));
            Adapters.FLOAT.writeNbt(this.percentAttackDamageDealt)
                    .ifPresent(tag -> nbt.m_128365_("percentAttackDamageDealt", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // Keys the adapter yields nothing for fall back to defaults that match readJson's, so both
        // sources give the same ability, e.g. absent radius gives 4.0 and absent frostbiteChance
        // 0.05.
        this.throwPower = Adapters.FLOAT.readNbt(nbt.m_128423_("throwPower")).orElse(1.0F);
        this.radius = Adapters.FLOAT.readNbt(nbt.m_128423_("radius")).orElse(4.0F);
        this.cloudDuration = Adapters.INT.readNbt(nbt.m_128423_("cloudDuration")).orElse(120);
        this.intervalTicks = Adapters.INT.readNbt(nbt.m_128423_("intervalTicks")).orElse(8);
        this.slowDuration = Adapters.INT.readNbt(nbt.m_128423_("slowDuration")).orElse(120);
        this.frostbiteDuration = Adapters.INT.readNbt(nbt.m_128423_("frostbiteDuration")).orElse(30);
        this.amplifier = Adapters.INT.readNbt(nbt.m_128423_("amplifier")).orElse(20);
        this.intervalHypothermiaTicks = Adapters.INT.readNbt(nbt.m_128423_("intervalHypothermiaTicks")).orElse(60);
        this.frostbiteChance = Adapters.FLOAT.readNbt(nbt.m_128423_("frostbiteChance")).orElse(0.05F);
        this.damagePerShard = Adapters.DOUBLE.readNbt(nbt.m_128423_("damagePerShard")).orElse(0.0);
        this.percentAttackDamageDealt = Adapters.FLOAT.readNbt(nbt.m_128423_("percentAttackDamageDealt")).orElse(0.0F);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        // Uses the same key names as writeNbt and readJson; an empty superclass JSON leaves the
        // whole result empty.
        return super.writeJson().map(json -> {
            Adapters.FLOAT.writeJson(this.throwPower).ifPresent(element -> json.add("throwPower", element));
            Adapters.FLOAT.writeJson(this.radius).ifPresent(element -> json.add("radius", element));
            Adapters.INT.writeJson(this.cloudDuration).ifPresent(element -> json.add("cloudDuration", element));
            Adapters.INT.writeJson(this.intervalTicks).ifPresent(element -> json.add("intervalTicks", element));
            Adapters.INT.writeJson(this.slowDuration).ifPresent(element -> json.add("slowDuration", element));
            Adapters.INT.writeJson(this.frostbiteDuration).ifPresent(element -> json.add("frostbiteDuration", element));
            Adapters.INT.writeJson(this.amplifier).ifPresent(element -> json.add("amplifier", element));
            Adapters.INT.writeJson(this.intervalHypothermiaTicks)
                    .ifPresent(element -> json.add("intervalHypothermiaTicks", element));
            Adapters.FLOAT.writeJson(this.frostbiteChance).ifPresent(element -> json.add("frostbiteChance", element));
            Adapters.DOUBLE.writeJson(this.damagePerShard).ifPresent(element -> json.add("damagePerShard", element));
            Adapters.FLOAT.writeJson(this.percentAttackDamageDealt)
                    .ifPresent(element -> json.add("percentAttackDamageDealt", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // Defaults mirror readNbt: JSON omitting every key here gets a 1.0 throw power, a 4.0
        // radius, a 120-tick cloud and slow, and no shard damage.
        this.throwPower = Adapters.FLOAT.readJson(json.get("throwPower")).orElse(1.0F);
        this.radius = Adapters.FLOAT.readJson(json.get("radius")).orElse(4.0F);
        this.cloudDuration = Adapters.INT.readJson(json.get("cloudDuration")).orElse(120);
        this.intervalTicks = Adapters.INT.readJson(json.get("intervalTicks")).orElse(8);
        this.slowDuration = Adapters.INT.readJson(json.get("slowDuration")).orElse(120);
        this.frostbiteDuration = Adapters.INT.readJson(json.get("frostbiteDuration")).orElse(30);
        this.amplifier = Adapters.INT.readJson(json.get("amplifier")).orElse(20);
        this.intervalHypothermiaTicks = Adapters.INT.readJson(json.get("intervalHypothermiaTicks")).orElse(60);
        this.frostbiteChance = Adapters.FLOAT.readJson(json.get("frostbiteChance")).orElse(0.05F);
        this.damagePerShard = Adapters.DOUBLE.readJson(json.get("damagePerShard")).orElse(0.0);
        this.percentAttackDamageDealt = Adapters.FLOAT.readJson(json.get("percentAttackDamageDealt")).orElse(0.0F);
    }
}
