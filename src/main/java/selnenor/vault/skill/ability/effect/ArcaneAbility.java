/*
 * A held, mana-draining beam ability that, on each active server tick, casts a ray from the
 * player's hip along their look direction, damages living targets on it, and draws particles and
 * plays a sound. The first solid block fixes the beam's length. Within that length it can pierce
 * as many entities as the best Arcane Pierce etching allows, or one without it. Per-target damage
 * is throttled through a map of last hit times, pruned at the start of each fire. The first target
 * of each fire drives a focus state (target id, start and last hit times), which adds Arcane Ramp
 * damage share and sends a melt effect.
 */
package selnenor.vault.skill.ability.effect;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.entity.IPlayerAttackIgnore;
import selnenor.vault.entity.entity.PetEntity;
import selnenor.vault.event.ActiveFlags;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.etching.AbilityEtchings;
import selnenor.vault.gear.etching.EtchingDamagePool;
import selnenor.vault.gear.etching.EtchingGearAttributes;
import selnenor.vault.gear.etching.EtchingHelper;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModParticles;
import selnenor.vault.network.message.NovaParticleMessage;
import selnenor.vault.skill.ability.AbilityCastOrigin;
import selnenor.vault.skill.ability.BeamPierce;
import selnenor.vault.skill.ability.effect.spi.core.HoldManaAbility;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.util.calc.AbilityPowerHelper;
import selnenor.vault.util.damage.DamageUtil;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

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

public class ArcaneAbility extends HoldManaAbility {

    /**
     * Multiplier on the player's ability power for each beam hit; for example, ability power 100
     * and 0.5 give 50 unetched damage.
     */
    private float percentAbilityPowerDealt;
    /**
     * Beam length in blocks along the look vector, and the particle length when no block is hit.
     */
    private float range;

    /**
     * Caps the counted full seconds on the focus target, so the Arcane Ramp bonus stops growing
     * after 200 ticks.
     */
    private static final int FOCUSED_CHANNEL_MAX_SECONDS = 10;
    /** Short gap in hitting the focus target before its current melt window ends. */
    private static final int FOCUSED_CHANNEL_GRACE_TICKS = 10;
    /** Minimum ticks between two beam damage hits on the same target. */
    private static final int BEAM_HIT_INTERVAL_TICKS = 10;

    /**
     * Entity id of the current focus target; -1 until the first focus is set.
     */
    private int focusedTargetId = -1;
    /**
     * Reset only when the focus changes or lapses; the ramp bonus and melt progress are measured
     * from here.
     */
    private long focusStartGameTime;
    private long focusLastHitGameTime;
    /** Game time at which each target id last took beam damage. */
    private final Int2LongOpenHashMap lastBeamHitGameTimeByTargetId = new Int2LongOpenHashMap();

    /**
     * Sets the cost and cooldown values in the parent, and the beam's damage multiplier and range
     * here.
     */
    public ArcaneAbility(int unlockLevel, int learnPointCost, int regretPointCost,
                         int cooldownTicks, float manaCostPerSecond,
                         float percentAbilityPowerDealt, float range) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCostPerSecond);
        this.percentAbilityPowerDealt = percentAbilityPowerDealt;
        this.range = range;
    }

    /**
     * Leaves the damage multiplier and range at 0 until readBits, readNbt or readJson fills them.
     */
    public ArcaneAbility() {
        super();
    }

    public float getPercentAbilityPowerDealt() {
        return percentAbilityPowerDealt;
    }

    public float getRange() {
        return range;
    }

    @Override
    protected boolean countsAsSpellCast() {
        return true;
    }

    @Override
    public TickResult doActiveTick(SkillContext context) {
        // The parent handles the hold and mana logic; only COOLDOWN stops the beam, and any other
        // parent result is returned as PASS.
        TickResult res = super.doActiveTick(context);

        if (res == TickResult.COOLDOWN) {
            return res;
        }

        // A source that is not a server player fires nothing and still yields PASS.
        return context.getSource().as(ServerPlayer.class).map(player -> {
            if (!player.f_19853_.f_46443_) {
                fireRay(player);
            }
            return TickResult.PASS;
        }).orElse(TickResult.PASS);
    }

    private void fireRay(ServerPlayer player) {
        Vec3 start = AbilityCastOrigin.hip(player);
        Vec3 look = player.m_20154_();
        Vec3 end = start.m_82549_(look.m_82490_(range));

        Level level = player.f_19853_;

        // COLLIDER shapes give the overall beam length; maxDist limits both the piercing loop and
        // the particle trail.
        HitResult blockHit = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        double maxDist = range;
        if (blockHit.m_6662_() != HitResult.Type.MISS) {
            maxDist = blockHit.m_82450_().m_82554_(start);
            end = blockHit.m_82450_();
        }

        Predicate<Entity> predicate = e ->
                e instanceof LivingEntity
                && e != player
                && e.m_6087_()
                && e.m_6084_()
                && !(e instanceof PetEntity)
                && !IPlayerAttackIgnore.isIgnoredByPlayerAttack(player, e);

        // Number of entities one fire may pass through; with an etching value of 3, up to three
        // targets are met in sequence.
        int hits = EtchingHelper.getBestEtching(player, EtchingGearAttributes.ARCANE_PIERCE)
                .map(VaultGearAttributeInstance::getValue).orElse(1);
        Vec3 currentStart = start;
        double remaining = maxDist;
        List<Entity> hitEntities = new ArrayList<>();
        Vec3 hitPos = end;
        long gameTime = level.m_46467_();
        // Pruning before the loop lets targets last hit 10 or more ticks ago take damage again on
        // this fire.
        forgetBeamHitsOlderThanInterval(gameTime);

        // Stops when the pierce count is used up, the distance runs out, no entity is found, or a
        // player is met outside a PvP vault.
        for (int i = 0; i < hits && remaining > 0.0; i++) {
            // Each segment is clipped again from its own start with OUTLINE shapes, so an entity
            // behind a block is not reached.
            HitResult blockCheck = level.m_45547_(new ClipContext(currentStart,
                    currentStart.m_82549_(look.m_82490_(remaining)),
                    ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
            double blockDist = remaining;
            if (blockCheck.m_6662_() != HitResult.Type.MISS) {
                blockDist = blockCheck.m_82450_().m_82554_(currentStart);
            }
            Vec3 segmentEnd = currentStart.m_82549_(look.m_82490_(blockDist));

            // Entities already met on this fire are excluded, so each pass finds the next entity
            // farther along the beam.
            EntityHitResult entityHit = ProjectileUtil.m_37304_(level, player, currentStart, segmentEnd,
                    BeamPierce.searchBox(currentStart, segmentEnd, 0.30000001192092896),
                    predicate.and(e -> !hitEntities.contains(e)));

            if (entityHit == null) {
                hitPos = segmentEnd;
                break;
            }

            LivingEntity target = (LivingEntity) entityHit.m_82443_();
            // Example: ability power 80 and a multiplier of 0.25 give 20 unetched damage, before
            // the etching share is applied.
            float unetchedDamage = AbilityPowerHelper.getAbilityPower(player) * percentAbilityPowerDealt;
            float etchingShare = AbilityEtchings.damageShare(player, this);
            // Only the first entity feeds the focus state; pierced targets get the plain etching
            // share.
            if (i == 0) {
                etchingShare += focusedChannelShare(player, target);
            }
            boolean isPlayer = target instanceof ServerPlayer;
            boolean allowPvP = VaultUtils.getVault(player.f_19853_).map(VaultUtils::isPvPVault).orElse(false);
            // The beam ends here rather than skipping the player, and hitPos keeps its previous
            // value; for a first target, the focus state above has already been updated.
            if (isPlayer && !allowPvP) {
                break;
            }

            // A target hit within the last 10 ticks is still pierced and counted, but takes no
            // damage; for example, hit at tick 100, skipped at 105, and hit again at 110 once
            // pruning removes it.
            if (!lastBeamHitGameTimeByTargetId.containsKey(target.m_142049_())) {
                lastBeamHitGameTimeByTargetId.put(target.m_142049_(), gameTime);
                final DamageSource source = DamageSource.m_19344_(player);
                float finalEtchingShare = etchingShare;
                // Damage runs only when neither the ability-power flag nor the effect flag is
                // already set.
                ActiveFlags.IS_AP_ATTACKING.runIfNotSet(() -> {
                    ActiveFlags.IS_EFFECT_ATTACKING.runIfNotSet(() -> DamageUtil.shotgunAttack(target, entity -> EtchingDamagePool.hurtAsAbilityHit(entity, source, unetchedDamage, finalEtchingShare)));
                });
                // For the first target the focus was set just above, so the melt check here turns
                // only on the Arcane Ramp etching.
                if (i == 0) {
                    showFocusedChannelMelt(player, target, gameTime);
                }
            }
            hitEntities.add(target);
            // Each entry point uses up part of the remaining distance, and the next ray starts 0.1
            // blocks past it so the same surface is not met again.
            hitPos = BeamPierce.entryPoint(target, currentStart, segmentEnd, 0.30000001192092896);
            double travelled = hitPos.m_82554_(currentStart);
            remaining -= travelled;
            currentStart = hitPos.m_82549_(look.m_82490_(0.1));
        }

        Vec3 dir = look.m_82541_();
        ServerLevel serverLevel = (ServerLevel) level;
        // The trail spans the full block-limited length whether or not the beam stopped early;
        // with range 20 and no block, 50 particles sit at 0, 0.4 … 19.6, each jittered by up to
        // 0.1 in X and Z.
        for (double d = 0.0; d < maxDist; d += 0.4) {
            Vec3 pos = start.m_82549_(dir.m_82490_(d));
            float offsetX = (float) (Math.random() * 0.2 - 0.1);
            float offsetZ = (float) (Math.random() * 0.2 - 0.1);
            serverLevel.m_8767_(ModParticles.ARCANE_BEAM.get(),
                pos.f_82479_ + offsetX, pos.f_82480_, pos.f_82481_ + offsetZ,
                1, 0.0, 0.0, 0.0, 0.0);
        }

        // Three particles mark the last entry point, the segment end, or the block-limited end.
        float offsetX = (float) (Math.random() * 0.2 - 0.1);
        float offsetZ = (float) (Math.random() * 0.2 - 0.1);
        serverLevel.m_8767_(ModParticles.ARCANE_BEAM.get(),
            hitPos.f_82479_ + offsetX, hitPos.f_82480_, hitPos.f_82481_ + offsetZ,
            3, 0.0, 0.0, 0.0, 0.0);

        // Plays at the player's position on every fire, with the same volume and pitch as the
        // hold-begin sound.
        player.f_19853_.m_6263_(
            null,
            player.m_20185_(),
            player.m_20186_(),
            player.m_20189_(),
            SoundEvents.f_11937_,
            SoundSource.PLAYERS,
            0.5f,
            2.0f
        );
    }

    /**
     * Keeps only entries younger than BEAM_HIT_INTERVAL_TICKS; an entry exactly 10 ticks old is
     * removed.
     */
    private void forgetBeamHitsOlderThanInterval(long gameTime) {
        lastBeamHitGameTimeByTargetId.int2LongEntrySet().removeIf(
                entry -> gameTime - entry.getLongValue() >= BEAM_HIT_INTERVAL_TICKS);
    }

    /**
     * Sends the Arcane Ramp melt effect for the focus target, with its progress filling over 10 seconds.
     */
    private void showFocusedChannelMelt(ServerPlayer player, LivingEntity target, long gameTime) {
        if (target.m_142049_() != focusedTargetId
                || !EtchingHelper.hasEtching(player, EtchingGearAttributes.ARCANE_RAMP)) {
            return;
        }
        // Progress is the share of 200 ticks since focus began, capped at 1; 100 ticks in gives
        // 0.5.
        float rampProgress = Math.min(1.0f, (gameTime - focusStartGameTime) / 200.0f);
        ModNetwork.sendTrackingAndSelf(NovaParticleMessage.onEntity(
                NovaParticleMessage.Kind.ARCANE_MELT, target, rampProgress), target);
    }

    /**
     * Extra etching share from Arcane Ramp, growing with each full second on the focus target up to the max;
     * the focus restarts on a new target or once the focus target has gone unhit for longer than the grace window.
     */
    private float focusedChannelShare(ServerPlayer player, LivingEntity beamTarget) {
        // A gap of up to 10 ticks keeps the focus: last hit at tick 100, a hit at 110 keeps it and
        // a hit at 111 restarts it.
        long gameTime = player.f_19853_.m_46467_();
        if (beamTarget.m_142049_() != focusedTargetId
                || gameTime - focusLastHitGameTime > FOCUSED_CHANNEL_GRACE_TICKS) {
            focusedTargetId = beamTarget.m_142049_();
            focusStartGameTime = gameTime;
        }
        focusLastHitGameTime = gameTime;

        // Integer division counts only whole seconds; 45 ticks gives 2, and 250 ticks is capped at
        // 10. With a per-second value of 0.05, 2 seconds add 0.1 to the share.
        long fullSecondsOnTarget = Math.min(FOCUSED_CHANNEL_MAX_SECONDS, (gameTime - focusStartGameTime) / 20);
        return EtchingHelper.getBestEtchingValue(player, EtchingGearAttributes.ARCANE_RAMP)
                .map(moreDamagePerSecond -> moreDamagePerSecond * fullSecondsOnTarget)
                .orElse(0f);
    }

    @Override
    protected void doHoldBeginSound(SkillContext context) {
        // Only server-player sources hear the sound; other sources do nothing.
        context.getSource().as(ServerPlayer.class).ifPresent(player ->
            player.f_19853_.m_6263_(
                null,
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                SoundEvents.f_11937_,
                SoundSource.PLAYERS,
                0.5f,
                2.0f
            )
        );
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        // The fields follow the parent's data in this order, and readBits must read them in the
        // same order.
        super.writeBits(buffer);
        Adapters.FLOAT.writeBits(this.percentAbilityPowerDealt, buffer);
        Adapters.FLOAT.writeBits(this.range, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // If the adapter returns empty, each field falls back to 0.0.
        this.percentAbilityPowerDealt = Adapters.FLOAT.readBits(buffer).orElse(0.0f);
        this.range = Adapters.FLOAT.readBits(buffer).orElse(0.0f);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // Fields are added only when the parent produces a tag; an empty parent result stays
        // empty.
        return super.writeNbt().map(tag -> {
            Adapters.FLOAT.writeNbt(this.percentAbilityPowerDealt).ifPresent(t -> tag.m_128365_("percentAbilityPowerDealt", t));
            Adapters.FLOAT.writeNbt(this.range).ifPresent(t -> tag.m_128365_("range", t));
            return tag;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // Keys are the same as in writeNbt, and an empty adapter result becomes 0.0.
        this.percentAbilityPowerDealt = Adapters.FLOAT.readNbt(nbt.m_128423_("percentAbilityPowerDealt")).orElse(0.0f);
        this.range = Adapters.FLOAT.readNbt(nbt.m_128423_("range")).orElse(0.0f);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            // The JSON keys match the NBT keys, so both formats describe the same two fields.
            Adapters.FLOAT.writeJson(this.percentAbilityPowerDealt).ifPresent(e -> json.add("percentAbilityPowerDealt", e));
            Adapters.FLOAT.writeJson(this.range).ifPresent(e -> json.add("range", e));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // As in readNbt, an empty adapter result gives 0.0 for the damage multiplier and range.
        this.percentAbilityPowerDealt = Adapters.FLOAT.readJson(json.get("percentAbilityPowerDealt")).orElse(0.0f);
        this.range = Adapters.FLOAT.readJson(json.get("range")).orElse(0.0f);
    }
}
