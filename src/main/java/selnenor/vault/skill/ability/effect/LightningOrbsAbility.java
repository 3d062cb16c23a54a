/*
 * Fires lightning orbs for a server player. Each cast sends one primary orb and, when the player
 * has a Tristorm etching, schedules two extra burst orbs on a fixed interval. Orb size starts from
 * the configured hit radius, is scaled by the best orb-size etching and then passes through the
 * area-of-effect adjustment. That same size also sets the spacing between burst orbs. The
 * duration, speed and radius settings are written and read in matching order in the bit, NBT and
 * JSON formats, each after the parent's own fields.
 */
package selnenor.vault.skill.ability.effect;

import com.google.gson.JsonObject;

import selnenor.vault.block.entity.AbilitySuppressorTileEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.entity.entity.LightningOrbEntity;
import selnenor.vault.gear.etching.AbilityEtchings;
import selnenor.vault.gear.etching.EtchingGearAttributes;
import selnenor.vault.gear.etching.EtchingHelper;
import selnenor.vault.gear.etching.EtchingHitShare;
import selnenor.vault.skill.ability.effect.spi.AbstractChainLightningAbility;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.util.ServerScheduler;
import selnenor.vault.util.calc.AreaOfEffectHelper;
import selnenor.vault.util.calc.EffectDurationHelper;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public class LightningOrbsAbility extends AbstractChainLightningAbility {

    /**
     * Fallback that getHitRadius uses only when the configured radius is zero or negative.
     */
    private static final float DEFAULT_HIT_RADIUS = 1.1F;

    /** Extra orbs in the Tristorm burst besides the primary. */
    private static final int TRISTORM_EXTRA_ORBS = 2;
    /** Target spacing between burst orbs, measured in orb radii of travelled path. */
    private static final double TRISTORM_GAP_IN_ORB_RADII = 1.4;
    /** Clamp on the time delay between burst orbs, in ticks. */
    private static final int TRISTORM_MIN_TICKS_BETWEEN_ORBS = 3;
    private static final int TRISTORM_MAX_TICKS_BETWEEN_ORBS = 12;

    /**
     * Raw duration as configured; getDurationTicks applies the per-entity adjustment on top of it.
     */
    private int durationTicks;
    /**
     * Path distance per tick, used as the divisor when spacing burst orbs.
     */
    private float orbSpeed;
    /**
     * May be zero or negative in config, in which case DEFAULT_HIT_RADIUS applies instead.
     */
    private float hitRadius;

    public LightningOrbsAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, float manaCost, float percentAbilityPowerDealtMin, float percentAbilityPowerDealtMax, float throwPower, float distance, float chainRange, int durationTicks, float orbSpeed, float hitRadius) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost, percentAbilityPowerDealtMin, percentAbilityPowerDealtMax, throwPower, distance, chainRange);
        this.durationTicks = durationTicks;
        this.orbSpeed = orbSpeed;
        this.hitRadius = hitRadius;
    }

    public LightningOrbsAbility() {
    }

    public float getOrbSpeed() {
        return this.orbSpeed;
    }

    public int getDurationTicks(LivingEntity player) {
        // Runs the raw duration through EffectDurationHelper for this entity, so two players can
        // get different values from the same stored setting.
        return EffectDurationHelper.adjustEffectDurationFloor(player, getUnmodifiedDurationTicks());
    }

    public int getUnmodifiedDurationTicks() {
        return this.durationTicks;
    }

    public float getHitRadius() {
        return this.hitRadius > 0 ? this.hitRadius : DEFAULT_HIT_RADIUS;
    }

    public float getUnmodifiedHitRadius() {
        return this.hitRadius;
    }

    /**
     * Turns the desired gap between burst orbs into ticks: the adjusted orb radius times 1.4,
     * divided by orb speed, rounded up and clamped to 3..12. Example, if the adjustment leaves a
     * 1.1 radius unchanged at speed 0.2: 1.1 × 1.4 = 1.54, then / 0.2 = 7.7, then ceil gives 8
     * ticks.
     */
    private int ticksBetweenBurstOrbs(ServerPlayer player, float sizeMult) {
        float radius = AreaOfEffectHelper.adjustAreaOfEffect(player, this, getHitRadius() * sizeMult);
        // Speed is floored at 0.01 so a zero or negative speed cannot divide by zero. Such a speed
        // instead gives a large tick count, which the clamp caps at 12.
        int ticks = (int) Math.ceil((radius * TRISTORM_GAP_IN_ORB_RADII) / Math.max(0.01F, getOrbSpeed()));
        return Math.max(TRISTORM_MIN_TICKS_BETWEEN_ORBS, Math.min(TRISTORM_MAX_TICKS_BETWEEN_ORBS, ticks));
    }

    /**
     * Spawns one lightning orb for the player.
     *
     * @param hitShare how this spawn relates to the ability's etching (primary vs burst echo)
     * @param damageMultiplier Tristorm's amplifier (1.0 for the primary shot)
     */
    private void fireOrb(ServerPlayer player, float sizeMult, EtchingHitShare hitShare, float damageMultiplier) {
        LightningOrbEntity orb = new LightningOrbEntity(player.f_19853_, player, this);
        orb.setEtchingHitShare(hitShare);
        // Skipped for the primary shot, whose multiplier is exactly 1.0, so its damage stays
        // untouched.
        if (damageMultiplier != 1.0F) {
            orb.multiplyDamage(damageMultiplier);
        }
        // Uses the same radius formula as ticksBetweenBurstOrbs, so burst spacing tracks the orb's
        // real size.
        orb.setRadius(AreaOfEffectHelper.adjustAreaOfEffect(player, this, getHitRadius() * sizeMult));
        player.f_19853_.m_7967_(orb);
    }

    @Override
    protected ActionResult doAction(SkillContext context) {
        return context.getSource()
                .as(ServerPlayer.class)
                .map(player -> {
                    // Checked before anything spawns: with a suppressor nearby the player gets a
                    // red message and the cast fails.
                    if (AbilitySuppressorTileEntity.hasAbilitySuppressorAround(player)) {
                        player.m_5661_(new TextComponent("Ability Suppressor nearby").m_130940_(ChatFormatting.RED), true);
                        return ActionResult.fail();
                    }

                    // A missing orb-size etching gives 0, so sizeMult is 1; an etching value of
                    // 0.5 would give 1.5.
                    float sizeMult = 1 + EtchingHelper.getBestEtchingValue(player, EtchingGearAttributes.LIGHTNING_ORB_SIZE).orElse(0F);
                    // Only the primary orb carries this share; burst orbs are tagged ECHO instead.
                    float etchingShare = AbilityEtchings.damageShare(player, this);

                    // The primary shot
                    fireOrb(player, sizeMult, EtchingHitShare.of(etchingShare), 1.0F);

                    // Tristorm burst: extra orbs launch on an interval
                    EtchingHelper.getBestEtching(player, EtchingGearAttributes.LIGHTNING_ORB_TRIPLE_DAMAGE)
                            .ifPresent(tristorm -> {
                                // The Tristorm etching's value becomes the burst orbs' damage
                                // multiplier, which fireOrb hands to multiplyDamage.
                                float burstDamageShare = tristorm.getValue();
                                int ticksBetweenOrbs = ticksBetweenBurstOrbs(player, sizeMult);
                                // Shots 1 and 2 are delayed by 1× and 2× the interval, for example
                                // ticks 8 and 16. sizeMult and the player are captured at cast
                                // time.
                                for (int shot = 1; shot <= TRISTORM_EXTRA_ORBS; shot++) {
                                    ServerScheduler.INSTANCE.scheduleForPlayer(player, shot * ticksBetweenOrbs, () ->
                                            fireOrb(player, sizeMult, EtchingHitShare.ECHO, burstDamageShare));
                                }
                            });

                    // Returned right after scheduling, so the result does not wait for the burst
                    // orbs to fire.
                    return ActionResult.successCooldownImmediate();
                }).orElse(ActionResult.fail());
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // On the wire the duration uses the segmented 7 adapter, but NBT and JSON use plain INT.
        // readBits must mirror both this order and the adapter choice.
        Adapters.INT_SEGMENTED_7.writeBits(this.durationTicks, buffer);
        Adapters.FLOAT.writeBits(this.orbSpeed, buffer);
        Adapters.FLOAT.writeBits(this.hitRadius, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // Each field falls back to 40 ticks, 0.2 speed and a radius of 1 when the stream yields no
        // value. The NBT and JSON readers use the same defaults.
        this.durationTicks = Adapters.INT_SEGMENTED_7.readBits(buffer).orElse(40);
        this.orbSpeed = Adapters.FLOAT.readBits(buffer).orElse(0.2F);
        this.hitRadius = Adapters.FLOAT.readBits(buffer).orElse(1F);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(tag -> {
            Adapters.INT.writeNbt(this.durationTicks).ifPresent(t -> tag.m_128365_("durationTicks", t));
            Adapters.FLOAT.writeNbt(this.orbSpeed).ifPresent(t -> tag.m_128365_("orbSpeed", t));
            Adapters.FLOAT.writeNbt(this.hitRadius).ifPresent(t -> tag.m_128365_("hitRadius", t));
            return tag;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.durationTicks = Adapters.INT.readNbt(nbt.m_128423_("durationTicks")).orElse(40);
        this.orbSpeed = Adapters.FLOAT.readNbt(nbt.m_128423_("orbSpeed")).orElse(0.2F);
        this.hitRadius = Adapters.FLOAT.readNbt(nbt.m_128423_("hitRadius")).orElse(1F);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.INT.writeJson(this.durationTicks).ifPresent(e -> json.add("durationTicks", e));
            Adapters.FLOAT.writeJson(this.orbSpeed).ifPresent(e -> json.add("orbSpeed", e));
            Adapters.FLOAT.writeJson(this.hitRadius).ifPresent(e -> json.add("hitRadius", e));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.durationTicks = Adapters.INT.readJson(json.get("durationTicks")).orElse(40);
        this.orbSpeed = Adapters.FLOAT.readJson(json.get("orbSpeed")).orElse(0.2F);
        this.hitRadius = Adapters.FLOAT.readJson(json.get("hitRadius")).orElse(1F);
    }
}
