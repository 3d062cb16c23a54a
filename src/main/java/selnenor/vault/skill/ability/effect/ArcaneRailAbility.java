/*
 * An instant mana ability fires a straight beam from the caster's hip along their look direction,
 * stopping at the first block and piercing a set number of living targets. doAction runs fireBolt
 * only for server players, and fireBolt does the ray walking, damage, streak bookkeeping,
 * particles and sound. Kills recorded through countRechargeKill pile up in a per-instance counter
 * that putOnCooldown consumes, trimming the cooldown it has just started. The min and max damage
 * percentages are written and read in the same order through bit, NBT and JSON forms.
 */
package selnenor.vault.skill.ability.effect;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.entity.IPlayerAttackIgnore;
import selnenor.vault.entity.entity.PetEntity;
import selnenor.vault.event.ActiveFlags;
import selnenor.vault.gear.etching.AbilityEtchings;
import selnenor.vault.gear.etching.EtchingDamagePool;
import selnenor.vault.gear.etching.EtchingGearAttributes;
import selnenor.vault.gear.etching.EtchingHelper;
import selnenor.vault.gear.etching.EtchingHitStreak;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModParticles;
import selnenor.vault.network.message.NovaParticleMessage;
import selnenor.vault.skill.ability.AbilityCastOrigin;
import selnenor.vault.skill.ability.BeamPierce;
import selnenor.vault.skill.ability.effect.spi.core.Ability;
import selnenor.vault.skill.ability.effect.spi.core.InstantManaAbility;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.util.calc.AbilityPowerHelper;
import selnenor.vault.util.damage.DamageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ArcaneRailAbility extends InstantManaAbility {
    /**
     * Used both to grow the target's bounding box for the entity search and as a squared-distance
     * cutoff from the target's position, so the echo reaches a sphere of radius 4. The same value
     * is also sent as the particle radius.
     */
    private static final double RESONANCE_RADIUS = 4.0;
    /**
     * Share of the target's height where the echo particles are centred; 0.5 puts them at
     * mid-body.
     */
    private static final double RESONANCE_BURST_HEIGHT_SHARE = 0.5;

    /**
     * Kills counted since the last putOnCooldown call; putOnCooldown reads it and resets it to
     * zero.
     */
    private int rechargeKillsThisCast;

    /**
     * Each hit rolls a fraction of ability power uniformly between min and max.
     */
    private float percentAbilityPowerDealtMin;
    private float percentAbilityPowerDealtMax;

    public ArcaneRailAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, float manaCost,
                             float percentAbilityPowerDealtMin, float percentAbilityPowerDealtMax) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost);

        this.percentAbilityPowerDealtMin = percentAbilityPowerDealtMin;
        this.percentAbilityPowerDealtMax = percentAbilityPowerDealtMax;
    }

    /**
     * Leaves both percentages at zero until readBits, readNbt or readJson fills them.
     */
    public ArcaneRailAbility() {
    }

    public float getPercentAbilityPowerDealtMax() {
        return this.percentAbilityPowerDealtMax;
    }

    public float getPercentAbilityPowerDealtMin() {
        return this.percentAbilityPowerDealtMin;
    }

    @Override
    protected Ability.ActionResult doAction(SkillContext context) {
        // Sources that are not a ServerPlayer get a failure result and no bolt is fired.
        return context.getSource().as(ServerPlayer.class)
                .map(player -> {
                    this.fireBolt(player);

                    return Ability.ActionResult.successCooldownImmediate();
                }).orElse(Ability.ActionResult.fail());
    }

    public void countRechargeKill() {
        this.rechargeKillsThisCast++;
    }

    @Override
    public void putOnCooldown(int cooldownDelayTicks, SkillContext context) {
        super.putOnCooldown(cooldownDelayTicks, context);

        // The counter is read and cleared before the zero check, so kills can never carry over
        // into a later cast.
        int kills = this.rechargeKillsThisCast;
        this.rechargeKillsThisCast = 0;

        if (kills == 0) {
            return;
        }

        // Each kill cuts the same share of what remains, so k kills leave (1 - s)^k of the
        // cooldown. With s = 0.2 and k = 2 that leaves 0.64, a cut of 0.36. With no etching,
        // nothing changes.
        context.getSource().as(ServerPlayer.class)
                .flatMap(player -> EtchingHelper.getBestEtchingValue(player, EtchingGearAttributes.ARCANE_RAIL_KILL_COOLDOWN))
                .ifPresent(shareOfRemaining -> this.cutRemainingCooldown(1.0F - (float) Math.pow(1.0F - shareOfRemaining, kills), 0.05F));
    }

    private void fireBolt(ServerPlayer player) {
        // The beam reaches at most 128 blocks from the hip along the unit look vector.
        Vec3 start = AbilityCastOrigin.hip(player);
        Vec3 look = player.m_20154_();
        Vec3 end = start.m_82549_(look.m_82490_(128.0));

        Level level = player.f_19853_;
        // The first block hit shortens both maxDist and end to the block surface; a miss keeps the
        // full 128.
        HitResult blockHit = level.m_45547_(new ClipContext(start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        double maxDist = 128.0;
        if (blockHit.m_6662_() != HitResult.Type.MISS) {
            maxDist = blockHit.m_82450_().m_82554_(start);
            end = blockHit.m_82450_();
        }

        // The etching value adds to a base of 1. A value of 0.5 gives 1.5, which gives a hit
        // inflation of 0.45 and wider particle jitter.
        float sizeMultiplier = 1.0F + EtchingHelper.getBestEtchingValue(player, EtchingGearAttributes.ARCANE_RAIL_SIZE).orElse(0.0F);
        float entityHitInflation = 0.3F * sizeMultiplier;

        // Only living, pickable, alive entities that are not the caster, not a pet and not ignored
        // by player attacks can be struck.
        Predicate<Entity> predicate = e -> e instanceof LivingEntity && e != player && e.m_6087_() && e.m_6084_()
                && !(e instanceof PetEntity) && !IPlayerAttackIgnore.isIgnoredByPlayerAttack(player, e);
        // Pierce count; without the etching the beam stops after one target.
        int hits = EtchingHelper.getBestEtching(player, EtchingGearAttributes.RAIL_PIERCE).map(stack -> stack.getValue()).orElse(1);

        float castEtchingShare = AbilityEtchings.damageShare(player, this);
        Vec3 currentStart = start;
        double remaining = maxDist;
        List<Entity> hitEntities = new ArrayList<>();
        Vec3 hitPos = end;
        // Each pass re-clips blocks from the current start over the remaining length, then finds
        // the nearest new entity on that segment. Targets already hit are excluded through
        // hitEntities.
        for (int i = 0; i < hits && remaining > 0; i++) {
            HitResult blockCheck = level.m_45547_(new ClipContext(currentStart, currentStart.m_82549_(look.m_82490_(remaining)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
            double blockDist = remaining;
            if (blockCheck.m_6662_() != HitResult.Type.MISS) {
                blockDist = blockCheck.m_82450_().m_82554_(currentStart);
            }

            Vec3 segmentEnd = currentStart.m_82549_(look.m_82490_(blockDist));
            EntityHitResult entityHit = ProjectileUtil.m_150175_(level, player, currentStart, segmentEnd,
                BeamPierce.searchBox(currentStart, segmentEnd, entityHitInflation), predicate.and(e -> !hitEntities.contains(e)), entityHitInflation);

            // Nothing left in the way, so the beam visually ends at the segment end and the loop
            // stops.
            if (entityHit == null) {
                hitPos = segmentEnd;
                break;
            }

            LivingEntity target = (LivingEntity) entityHit.m_82443_();
            // Example: min 0.5, max 1.5 and a roll of 0.25 give 0.75 of ability power.
            float dmgPercent = this.percentAbilityPowerDealtMin + player.m_21187_().nextFloat() * (this.percentAbilityPowerDealtMax - this.percentAbilityPowerDealtMin);
            float unetchedDamage = AbilityPowerHelper.getAbilityPower(player) * dmgPercent;
            float etchingShare = castEtchingShare + EtchingHitStreak.MARKSMAN.damageShare(player, target);

            // A player target outside a PvP vault, or when no vault is found, ends the beam
            // without damage, even though damage was already rolled.
            if (target instanceof ServerPlayer && !VaultUtils.getVault(player.f_19853_).map(VaultUtils::isPvPVault).orElse(false)) {
                break;
            }

            // Damage is applied only while neither flag is already set, with the cast-wide share
            // plus the marksman streak share as the etching portion.
            ActiveFlags.IS_AP_ATTACKING.runIfNotSet(() -> ActiveFlags.IS_ARCANE_RAIL_ATTACKING.runIfNotSet(
                    () -> EtchingDamagePool.hurtAsAbilityHit(target, DamageSource.m_19344_(player), unetchedDamage, etchingShare)
            ));

            // Resonance fires on the hit that fills the streak for this target, using this hit's
            // unetched damage.
            if (EtchingHitStreak.RESONANCE.countHitUntilFull(player, target)) {
                resonate(player, target, unetchedDamage, predicate);
            }

            // Recording the target before moving on keeps later passes from striking it again.
            hitEntities.add(target);
            // Remaining length drops by the distance to the entry point. The next start is nudged
            // 0.1 forward so the new search does not begin on the same surface.
            hitPos = BeamPierce.entryPoint(target, currentStart, segmentEnd, entityHitInflation);
            double travelled = hitPos.m_82554_(currentStart);
            remaining -= travelled;
            currentStart = hitPos.m_82549_(look.m_82490_(0.1));
        }
        // The streak sees the whole list of targets hit in this cast at once, after the loop.
        EtchingHitStreak.MARKSMAN.countCastHits(player, hitEntities);

        Vec3 dir = look.m_82541_();
        ServerLevel serverLevel = (ServerLevel) level;
        // The trail spans the full block-limited maxDist, not only up to hitPos. At 0.3 steps, 128
        // blocks give about 427 particles.
        for (double d = 0; d < maxDist; d += 0.3) {
            Vec3 pos = start.m_82549_(dir.m_82490_(d));
            // Random sideways jitter, scaled with the beam size.
            float range = 0.1f * sizeMultiplier;
            // Offsets fall in ±range on X and Z only; the Y coordinate follows the beam exactly.
            float offsetX = player.m_21187_().nextFloat() * range * 2 - range;
            float offsetZ = player.m_21187_().nextFloat() * range * 2 - range;
            serverLevel.m_8767_(ModParticles.ARCANE_RAIL.get(), pos.f_82479_ + offsetX, pos.f_82480_, pos.f_82481_ + offsetZ, 1, 0, 0, 0, 0);
        }
        // Impact burst at the final hit point.
        float range = 0.1f * sizeMultiplier;
        float offsetX = player.m_21187_().nextFloat() * range * 2 - range;
        float offsetZ = player.m_21187_().nextFloat() * range * 2 - range;
        // Burst count truncates 4 × size, so a size of 1.5 gives 6 particles.
        serverLevel.m_8767_(ModParticles.ARCANE_RAIL.get(), hitPos.f_82479_ + offsetX, hitPos.f_82480_, hitPos.f_82481_ + offsetZ, (int) (4 * sizeMultiplier), 0, 0, 0, 0);

        // The sound plays at the caster's position, not at the impact.
        player.f_19853_.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 0.5f, 2.0f);
    }

    /** Resonance: once the resonance streak is full, a hit detonates an echo burst on everything nearby. */
    private static void resonate(ServerPlayer player, LivingEntity origin, float unetchedHitDamage, Predicate<Entity> canBeHit) {
        // Without the resonance etching, a full streak does nothing.
        float shareOfHit = EtchingHelper.getBestEtchingValue(player, EtchingGearAttributes.RAIL_RESONANCE).orElse(0.0F);
        if (shareOfHit <= 0.0F) {
            return;
        }

        Vec3 center = origin.m_20182_();
        float burstDamage = unetchedHitDamage * shareOfHit;
        DamageSource source = DamageSource.m_19344_(player);
        boolean allowPvP = VaultUtils.getVault(player.f_19853_).map(VaultUtils::isPvPVault).orElse(false);

        // The struck target bypasses the hit predicate but still passes the PvP and distance
        // checks; its own distance to center is zero.
        List<LivingEntity> targets = player.f_19853_.m_6443_(LivingEntity.class, origin.m_142469_().m_82400_(RESONANCE_RADIUS),
            entity -> (entity == origin || canBeHit.test(entity))
                && (allowPvP || !(entity instanceof ServerPlayer))
                && entity.m_20238_(center) <= RESONANCE_RADIUS * RESONANCE_RADIUS);

        for (LivingEntity target : targets) {
            // Every echo target takes the same burstDamage, which is the hit's unetched damage
            // times the etching share.
            ActiveFlags.IS_AP_ATTACKING.runIfNotSet(() -> ActiveFlags.IS_AOE_ATTACKING.runIfNotSet(
                    () -> DamageUtil.shotgunAttackApply(target, hit -> EtchingDamagePool.hurtAsEcho(hit, source, burstDamage))
            ));
        }

        // Burst particles centred partway up the origin's body.
        Vec3 burstCenter = center.m_82520_(0.0, origin.m_20206_() * RESONANCE_BURST_HEIGHT_SHARE, 0.0);
        // Particles and both sounds come from the struck target's position, even when no other
        // entity was in range.
        ModNetwork.sendTrackingAndSelf(
            new NovaParticleMessage(NovaParticleMessage.Kind.RAIL_RESONANCE, burstCenter, (float) RESONANCE_RADIUS), origin);
        player.f_19853_.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
            SoundEvents.f_144050_, SoundSource.PLAYERS, 1.0F, 0.7F);
        player.f_19853_.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
            SoundEvents.f_11739_, SoundSource.PLAYERS, 0.6F, 1.6F);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        // Field order here must match readBits: superclass data first, then min, then max.
        super.writeBits(buffer);
        Adapters.FLOAT.writeBits(this.percentAbilityPowerDealtMin, buffer);
        Adapters.FLOAT.writeBits(this.percentAbilityPowerDealtMax, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // A value missing from the buffer falls back to zero.
        this.percentAbilityPowerDealtMin = Adapters.FLOAT.readBits(buffer).orElse(0F);
        this.percentAbilityPowerDealtMax = Adapters.FLOAT.readBits(buffer).orElse(0F);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // If the superclass yields no tag, neither percentage is written.
        return super.writeNbt().map(tag -> {
            Adapters.FLOAT.writeNbt(this.percentAbilityPowerDealtMin).ifPresent(t -> tag.m_128365_("percentAbilityPowerDealtMin", t));
            Adapters.FLOAT.writeNbt(this.percentAbilityPowerDealtMax).ifPresent(t -> tag.m_128365_("percentAbilityPowerDealtMax", t));
            return tag;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // Missing keys read back as zero, which makes every hit deal zero damage.
        this.percentAbilityPowerDealtMin = Adapters.FLOAT.readNbt(nbt.m_128423_("percentAbilityPowerDealtMin")).orElse(0F);
        this.percentAbilityPowerDealtMax = Adapters.FLOAT.readNbt(nbt.m_128423_("percentAbilityPowerDealtMax")).orElse(0F);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.FLOAT.writeJson(this.percentAbilityPowerDealtMin).ifPresent(e -> json.add("percentAbilityPowerDealtMin", e));
            Adapters.FLOAT.writeJson(this.percentAbilityPowerDealtMax).ifPresent(e -> json.add("percentAbilityPowerDealtMax", e));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // Same key names and zero fallback as the NBT form.
        this.percentAbilityPowerDealtMin = Adapters.FLOAT.readJson(json.get("percentAbilityPowerDealtMin")).orElse(0F);
        this.percentAbilityPowerDealtMax = Adapters.FLOAT.readJson(json.get("percentAbilityPowerDealtMax")).orElse(0F);
    }
}
