package selnenor.vault.entity.entity;

import selnenor.vault.client.particles.ClassicAbilityParticles;
import selnenor.vault.client.particles.LightningOrbLook;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.EntityStunnedEvent;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.entity.IPlayerAttackIgnore;
import selnenor.vault.event.ActiveFlags;
import selnenor.vault.gear.etching.EtchingGearAttributes;
import selnenor.vault.gear.etching.EtchingHelper;
import selnenor.vault.gear.etching.EtchingHitShare;
import selnenor.vault.gear.etching.EtchingHitStreak;
import selnenor.vault.gear.etching.LightningEtchings;
import selnenor.vault.init.ModEntities;
import selnenor.vault.init.ModParticles;
import selnenor.vault.init.ModSounds;
import selnenor.vault.skill.ability.effect.LightningOrbsAbility;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.talent.type.LightningDamageTalent;
import selnenor.vault.skill.talent.type.LightningStunTalent;
import selnenor.vault.skill.tree.TalentTree;
import selnenor.vault.util.EffectInstances;
import selnenor.vault.util.calc.AbilityPowerHelper;
import selnenor.vault.util.damage.DamageUtil;
import selnenor.vault.world.data.PlayerTalentsData;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * A player-cast projectile that sweeps its path every tick instead of reacting to impacts. It
 * damages each enemy at most once per cast, with one optional ricochet back to the first surviving
 * enemy when the shooter has the rebound etching.
 */
public class LightningOrbEntity extends ThrowableItemProjectile {
    private static final EntityDataAccessor<Float> DAMAGE_MIN =
            SynchedEntityData.m_135353_(LightningOrbEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DAMAGE_MAX =
            SynchedEntityData.m_135353_(LightningOrbEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> SPEED =
            SynchedEntityData.m_135353_(LightningOrbEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> CHAIN_RANGE =
            SynchedEntityData.m_135353_(LightningOrbEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.m_135353_(LightningOrbEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DURATION =
            SynchedEntityData.m_135353_(LightningOrbEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> AGE =
            SynchedEntityData.m_135353_(LightningOrbEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Optional<UUID>> SHOOTER_UUID =
            SynchedEntityData.m_135353_(LightningOrbEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Integer> RETURN_TARGET_ID =
            SynchedEntityData.m_135353_(LightningOrbEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Sentinel stored in RETURN_TARGET_ID meaning no return is under way; isReturning and the hit
     * checks all compare against it.
     */
    private static final int NO_RETURN_TARGET = -1;

    /**
     * How far the orb must separate from its ricochet enemy before turning back toward it, in blocks.
     */
    private static final double REBOUND_CLEARANCE = 2.5;
    /**
     * How long the orb may stay near its ricochet enemy before it turns back anyway, in ticks (3 seconds).
     */
    private static final int REBOUND_MAX_WAIT_TICKS = 60;
    /**
     * Minimum remaining flight time the orb gets once it turns back, in ticks (2 seconds).
     */
    private static final int REBOUND_MIN_FLIGHT_TICKS = 40;
    /**
     * How hard the orb curves back toward the ricochet enemy each tick, in [0,1].
     */
    private static final double REBOUND_STEER = 0.35;
    /**
     * Speed multiplier while returning.
     */
    private static final double REBOUND_RETURN_SPEED_FACTOR = 2.5;
    /**
     * Height above the shooter's feet the orb is cast from.
     */
    private static final double HIP_HEIGHT = 0.9;
    /**
     * How far in front of the shooter the orb is released, along their forward horizontal direction.
     */
    private static final double CAST_FORWARD_OFFSET = 1.0;
    /**
     * Distance ahead of the eye the crosshair is projected to pick the aim point.
     */
    private static final double AIM_DISTANCE = 12.0;

    /*
     * The direction the orb is travelling.
     */
    private Vec3 direction = Vec3.f_82478_;
    /**
     * Entity id of the enemy the orb will ricochet back to.
     */
    private int reboundTargetId = NO_RETURN_TARGET;
    /**
     * Age at which the orb stops waiting and turns back. -1 when not armed.
     */
    private int reboundGiveUpAge = -1;
    /**
     * The share of damage the orb deals when it ricochets back.
     */
    private float reboundShare;
    /**
     * Whether this orb has already ricocheted once — only ever once per cast.
     */
    private boolean reboundUsed;

    private Player cachedShooter;
    /**
     * Ids already damaged this cast, filled only by the server-side sweep. Only the pending return
     * target may be hit a second time.
     */
    private final Set<Integer> hitEntities = new HashSet<>();
    private EtchingHitShare castHitShare = EtchingHitShare.NO_ETCHING_SHARE;

    public LightningOrbEntity(EntityType<? extends LightningOrbEntity> type, Level level) {
        super(type, level);
        this.m_20242_(true);
    }

    public LightningOrbEntity(Level level, ServerPlayer shooter, LightningOrbsAbility ability) {
        super(ModEntities.LIGHTNING_ORB, shooter, level);
        // Aim along the crosshair, but release the orb from hip height in front of the shooter.
        Vec3 look = shooter.m_20154_().m_82541_();
        Vec3 aimPoint = shooter.m_146892_().m_82549_(look.m_82490_(AIM_DISTANCE));
        Vec3 flatLook = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // Looking straight up or down leaves no horizontal part to normalise, so the full look
        // vector is used instead.
        Vec3 forward = flatLook.m_82556_() > 1e-6 ? flatLook.m_82541_() : look;
        Vec3 start = shooter.m_20182_().m_82520_(0, HIP_HEIGHT, 0).m_82549_(forward.m_82490_(CAST_FORWARD_OFFSET));

        this.m_146884_(start);
        // Runs from the hip release point to a point 12 blocks along the crosshair, so the orb
        // converges on what the player aims at rather than flying parallel below it.
        this.direction = aimPoint.m_82546_(start).m_82541_();
        this.m_20256_(this.direction.m_82490_(ability.getOrbSpeed()));
        this.m_20242_(true);

        this.f_19804_.m_135381_(DAMAGE_MIN, ability.getPercentAbilityPowerDealtMin());
        this.f_19804_.m_135381_(DAMAGE_MAX, ability.getPercentAbilityPowerDealtMax());
        this.f_19804_.m_135381_(SPEED, ability.getOrbSpeed());
        this.f_19804_.m_135381_(CHAIN_RANGE, ability.getChainRange());
        // Goes through setRadius so the entity size is recomputed for the new radius.
        this.setRadius(ability.getHitRadius());
        this.f_19804_.m_135381_(DURATION, ability.getDurationTicks(shooter));
        this.f_19804_.m_135381_(AGE, 0);
        this.f_19804_.m_135381_(SHOOTER_UUID, Optional.of(shooter.m_142081_()));
        this.cachedShooter = shooter;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DAMAGE_MIN, 0f);
        this.f_19804_.m_135372_(DAMAGE_MAX, 0f);
        this.f_19804_.m_135372_(SPEED, 0f);
        this.f_19804_.m_135372_(CHAIN_RANGE, 0f);
        this.f_19804_.m_135372_(RADIUS, 1f);
        this.f_19804_.m_135372_(DURATION, 0);
        this.f_19804_.m_135372_(AGE, 0);
        this.f_19804_.m_135372_(SHOOTER_UUID, Optional.empty());
        // Must start at the sentinel; any other default would make isReturning true before any
        // ricochet.
        this.f_19804_.m_135372_(RETURN_TARGET_ID, NO_RETURN_TARGET);
    }

    /** The direction the orb is actually travelling. */
    public Vec3 getTravelDirection() {
        return this.direction;
    }

    /** Whether the orb has ricocheted and is curving back to its enemy. */
    public boolean isReturning() {
        return this.f_19804_.m_135370_(RETURN_TARGET_ID) != NO_RETURN_TARGET;
    }

    public void setRadius(float radius) {
        this.f_19804_.m_135381_(RADIUS, radius);
        // The size is scaled by the radius, so it is refreshed after every change.
        this.m_6210_();
    }

    public float getRadius() {
        return this.f_19804_.m_135370_(RADIUS);
    }

    public void setEtchingHitShare(EtchingHitShare castHitShare) {
        this.castHitShare = castHitShare;
    }

    /**
     * Scales the orb's per-hit damage range.
     *
     * @param multiplier share of the normal per-hit damage this orb should deal
     */
    public void multiplyDamage(float multiplier) {
        // Both ends scale alike, so 0.5 turns a 0.2–0.4 range into 0.1–0.2. It acts on the current
        // values, so repeated calls compound.
        this.f_19804_.m_135381_(DAMAGE_MIN, this.f_19804_.m_135370_(DAMAGE_MIN) * multiplier);
        this.f_19804_.m_135381_(DAMAGE_MAX, this.f_19804_.m_135370_(DAMAGE_MAX) * multiplier);
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // Radius multiplies the base dimensions, so radius 2 doubles width and height.
        return super.m_6972_(pose).m_20388_(this.getRadius());
    }

    private Player getShooter() {
        // Reuses the cached player until it is removed; otherwise it looks the player up by the
        // synced UUID. That also covers the client, where the casting constructor never ran. The
        // result is null when the player is not in this level.
        if (this.cachedShooter != null && !this.cachedShooter.m_146910_()) return cachedShooter;
        this.cachedShooter = this.f_19804_.m_135370_(SHOOTER_UUID).map(this.f_19853_::m_46003_).orElse(null);
        return cachedShooter;
    }

    @Override
    protected void m_6532_(HitResult result) {
        // Impacts do nothing; hits are handled by the sweep in the tick.
    }

    private void applyLightningDamage(LivingEntity target, float unetchedDamage, Player player,
            EtchingHitShare hitShare) {
        ActiveFlags.IS_AP_ATTACKING.runIfNotSet(() ->
                ActiveFlags.IS_LIGHTNING_ORB_ATTACKING.runIfNotSet(() ->
                        ActiveFlags.IS_AOE_ATTACKING.runIfNotSet(() ->
                                DamageUtil.shotgunAttack(target, e ->
                                        hitShare.hurt(e, DamageSource.m_19344_(player), unetchedDamage)))));

        // The bolt only marks the hit at the target; creation can yield null, hence the check.
        Entity bolt = ModEntities.SMITE_ABILITY_BOLT.m_20615_(target.f_19853_);
        if (bolt != null) {
            bolt.m_20219_(target.m_20182_());
            target.f_19853_.m_7967_(bolt);
        }

        /* Stun Talent Requires Level Throughput */
        if (player instanceof ServerPlayer serverPlayer) {
            TalentTree talents = PlayerTalentsData.get(serverPlayer.m_183503_()).getTalents(player);

            for (LightningStunTalent talent : talents.getAll(LightningStunTalent.class, Skill::isUnlocked)) {
                // Each unlocked stun talent rolls on its own, so two talents can both stun on one
                // hit. Duration is seconds times 20, so 1.5 gives 30 ticks.
                if (player.f_19853_.f_46441_.nextFloat() < talent.getStunChance()) {
                    target.m_7292_(EffectInstances.stunning((int) (talent.getStunDuration() * 20), 0));
                    CommonEvents.ENTITY_STUNNED.invoke(new EntityStunnedEvent.Data(player, target));
                }
            }
        }
    }

    @Override
    public void m_8119_() {
        Player shooter = this.getShooter();
        // With no live shooter there is nobody to credit damage to, so the orb ends.
        if (shooter == null || !shooter.m_6084_()) {
            this.m_146870_();
            return;
        }

        // The orb lives while age is at most DURATION, so DURATION 100 gives 100 ticks of flight.
        int age = this.f_19804_.m_135370_(AGE) + 1;
        this.f_19804_.m_135381_(AGE, age);
        if (age > this.f_19804_.m_135370_(DURATION)) {
            this.m_146870_();
            return;
        }

        this.ensureDirection();
        // Turnaround steering is decided by the server; the client just advances the position.
        if (!this.f_19853_.f_46443_) {
            turnBackIfDue(age);
        }
        // Runs on both sides from the synced return id, so client motion follows the server's
        // curve.
        this.steerTowardReturnTarget();

        double speedFactor = this.isReturning() ? REBOUND_RETURN_SPEED_FACTOR : 1.0;
        // Motion is rebuilt from direction and SPEED every tick, so nothing the parent tick does
        // to motion carries over. A returning orb moves 2.5 times as fast.
        this.m_20256_(this.direction.m_82541_().m_82490_(this.f_19804_.m_135370_(SPEED) * speedFactor));

        // Kept so the hit sweep covers the whole path travelled this tick.
        Vec3 previous = this.m_20182_();
        super.m_8119_();

        if (!this.f_19853_.f_46443_ && shooter instanceof ServerPlayer serverPlayer) {
            this.damageTargets(serverPlayer, previous, this.m_20182_(), age);
        }

        if (this.f_19853_.f_46443_) this.tickClientLook();
    }

    private void tickClientLook() {
        if (!ClassicAbilityParticles.isClassic()) {
            LightningOrbLook.tick(this);
            return;
        }

        /*
         * Particles are spawned half a block behind the orb along its travel direction,
         * slightly raised and jittered.
         */
        Vec3 particlePos = this.m_20182_().m_82546_(this.direction.m_82490_(0.5));
        for (int i = 0; i < 3; i++) {
            Vec3 offset = new Vec3(this.f_19796_.nextDouble() * 0.2 - 0.1, this.f_19796_.nextDouble() * 0.2 - 0.1, this.f_19796_.nextDouble() * 0.2 - 0.1);
            this.f_19853_.m_7106_(ModParticles.LIGHTNING_ORB.get(), particlePos.f_82479_ + offset.f_82479_, particlePos.f_82480_ + 0.25 + offset.f_82480_, particlePos.f_82481_ + offset.f_82481_, 0, 0, 0);
        }
    }

    /**
     * Turns the orb back toward its ricochet enemy once it has cleared that enemy or its wait has run
     * out. Drops the ricochet if the enemy is gone or dead.
     */
    private void turnBackIfDue(int age) {
        // -1 means no ricochet is waiting.
        if (this.reboundGiveUpAge == -1) return;

        // Dropping it here is final: reboundUsed stays true, so no other enemy can arm a ricochet.
        if (!(this.f_19853_.m_6815_(this.reboundTargetId) instanceof LivingEntity returnTarget) || !returnTarget.m_6084_()) {
            this.reboundGiveUpAge = -1;
            return;
        }

        // Measures from the orb's center to the enemy's box, so large enemies hold the orb no
        // longer than small ones. It turns back at 2.5 blocks clear or after 60 ticks, whichever
        // comes first.
        boolean stillClose = distanceOutside(returnTarget.m_142469_(), this.m_142469_().m_82399_()) < REBOUND_CLEARANCE;
        boolean patienceLeft = age < this.reboundGiveUpAge;
        if (stillClose && patienceLeft) return;

        this.reboundGiveUpAge = -1;
        // Publishing the id makes the orb return on both sides and lets the sweep hit this enemy
        // again.
        this.f_19804_.m_135381_(RETURN_TARGET_ID, this.reboundTargetId);

        // Guarantee enough remaining flight to reach the enemy.
        int flightLeft = this.f_19804_.m_135370_(DURATION) - age;
        // At age 90 with DURATION 100, 10 ticks remain, so DURATION becomes 130 to leave 40.
        if (flightLeft < REBOUND_MIN_FLIGHT_TICKS) this.f_19804_.m_135381_(DURATION, age + REBOUND_MIN_FLIGHT_TICKS);
    }

    /** Straight-line gap from a point to an axis-aligned box, 0 when the point is inside it. */
    private static double distanceOutside(AABB box, Vec3 point) {
        double dx = Math.max(0, Math.max(box.f_82288_ - point.f_82479_, point.f_82479_ - box.f_82291_));
        double dy = Math.max(0, Math.max(box.f_82289_ - point.f_82480_, point.f_82480_ - box.f_82292_));
        double dz = Math.max(0, Math.max(box.f_82290_ - point.f_82481_, point.f_82481_ - box.f_82293_));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private void steerTowardReturnTarget() {
        int returnId = this.f_19804_.m_135370_(RETURN_TARGET_ID);
        if (returnId == NO_RETURN_TARGET) return;

        // No steering while the enemy is missing or dead.
        if (!(this.f_19853_.m_6815_(returnId) instanceof LivingEntity target) || !target.m_6084_()) return;

        Vec3 toTarget = target.m_142469_().m_82399_().m_82546_(this.m_20182_());
        // The orb is already at the enemy's center and has no heading to blend toward.
        if (toTarget.m_82556_() < 1e-6) return;

        // Blends 65% of the current heading with 35% toward the enemy, then renormalises, so the
        // turn spreads over several ticks instead of snapping.
        this.direction = this.direction.m_82541_().m_82490_(1 - REBOUND_STEER)
                .m_82549_(toTarget.m_82541_().m_82490_(REBOUND_STEER))
                .m_82541_();
    }

    /**
     * Arms the single ricochet of a cast if the shooter has the Orb Rebound etching, extending the
     * flight to cover the wait and the return.
     */
    private void armRebound(ServerPlayer player, LivingEntity target, int age) {
        // Arms only when the etching has a value; that value becomes the damage share of the
        // return hit.
        EtchingHelper.getBestEtchingValue(player, EtchingGearAttributes.ORB_REBOUND).ifPresent(v -> {
            this.reboundUsed = true;
            this.reboundShare = v;
            this.reboundTargetId = target.m_142049_();
            this.reboundGiveUpAge = age + REBOUND_MAX_WAIT_TICKS;

            int flightLeft = this.f_19804_.m_135370_(DURATION) - age;
            // Covers 60 ticks of waiting plus 40 of return. At age 30 with DURATION 80 only 50
            // remain, so DURATION becomes 130.
            if (flightLeft < REBOUND_MAX_WAIT_TICKS + REBOUND_MIN_FLIGHT_TICKS) {
                this.f_19804_.m_135381_(DURATION, age + REBOUND_MAX_WAIT_TICKS + REBOUND_MIN_FLIGHT_TICKS);
            }
        });
    }

    /*
     * Falls back to the current motion when no travel direction is set.
     */
    private void ensureDirection() {
        // Only the casting constructor sets a direction; an orb built from its type takes it from
        // its motion, or stays zero.
        if (this.direction.m_82556_() > 1e-6) return;
        Vec3 motion = this.m_20184_();
        this.direction = motion.m_82556_() > 1e-6 ? motion.m_82541_() : Vec3.f_82478_;
    }

    private void damageTargets(ServerPlayer player, Vec3 previous, Vec3 current, int age) {
        float radius = this.getRadius();
        // The query box spans both positions grown by radius plus one, so it holds everything the
        // finer segment test can accept.
        AABB area = new AABB(previous, current).m_82400_(radius + 1.0);

        for (LivingEntity target : this.f_19853_.m_6443_(LivingEntity.class, area, e -> this.canHit(player, e))) {
            /*
             * Sweep from the previous position to the current one so fast hops can't skip an
             * entity; hit by the distance from the entity's center to that path, allowing half
             * its width.
             */
            double hitDistance = distanceToSegment(target.m_142469_().m_82399_(), previous, current);
            // With radius 1 and a mob 0.6 wide, a hit needs its center within 1.3 of the path.
            if (hitDistance > radius + target.m_20205_() * 0.5) continue;

            boolean returning = target.m_142049_() == this.f_19804_.m_135370_(RETURN_TARGET_ID);
            // Recorded before damage so later sweeps skip it, unless it becomes the return target.
            this.hitEntities.add(target.m_142049_());

            float abilityPower = AbilityPowerHelper.getAbilityPower(player);
            float damagePercent = LightningDamageTalent.rollDamagePercent(player,
                    this.f_19804_.m_135370_(DAMAGE_MIN), this.f_19804_.m_135370_(DAMAGE_MAX));
            float unetchedDamage = abilityPower * damagePercent;

            EtchingHitShare hitShare = this.castHitShare
                    .plus(EtchingHitStreak.STATIC_FIELD.damageShare(player, target))
                    .plus(LightningEtchings.stormbreakerShare(player, target))
                    .plus(LightningEtchings.oneWithTheStormShare(player));

            if (returning) {
                // The return hit deals the rebound share and uses the ECHO share.
                unetchedDamage *= this.reboundShare;
                hitShare = EtchingHitShare.ECHO;
            }

            this.applyLightningDamage(target, unetchedDamage, player, hitShare);
            EtchingHitStreak.STATIC_FIELD.countHit(player, target);

            if (returning) {
                // Clearing the id ends the return; hitEntities then bars this enemy, and
                // reboundUsed blocks any further ricochet.
                this.f_19804_.m_135381_(RETURN_TARGET_ID, NO_RETURN_TARGET);
            } else if (!this.reboundUsed && target.m_6084_()) {
                this.armRebound(player, target, age);
            }

            target.f_19853_.m_6269_(null, target, ModSounds.LIGHTING_BOLT, SoundSource.PLAYERS, 0.7f, 1f);
        }
    }

    private boolean canHit(ServerPlayer player, LivingEntity entity) {
        if (entity == player) return false;
        if (entity instanceof PetEntity) return false;
        if (IPlayerAttackIgnore.isIgnoredByPlayerAttack(player, entity)) return false;
        if (!entity.m_6084_()) return false;
        // Already-hit entities are skipped, except the one the orb is returning to.
        if (this.hitEntities.contains(entity.m_142049_()) && entity.m_142049_() != this.f_19804_.m_135370_(RETURN_TARGET_ID)) return false;
        // Players are only valid targets in PvP vaults; any other non-mob is never hit.
        if (entity instanceof ServerPlayer) {
            return VaultUtils.getVault(player.f_19853_).map(VaultUtils::isPvPVault).orElse(false);
        }
        return entity instanceof Mob;
    }

    private static double distanceToSegment(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.m_82546_(start);
        double lengthSqr = segment.m_82556_();
        // A path under 1e-3 blocks long is treated as a point to avoid dividing by nearly zero.
        if (lengthSqr < 1e-6) return point.m_82554_(start);
        // The projection onto the path is clamped to [0,1], so points past either end measure to
        // that end.
        double t = Mth.m_14008_(point.m_82546_(start).m_82526_(segment) / lengthSqr, 0.0, 1.0);
        Vec3 closest = start.m_82549_(segment.m_82490_(t));
        return point.m_82554_(closest);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_41852_;
    }

    @Override
    public Packet<?> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public boolean m_6072_() {
        return false;
    }

    protected void m_20157_() {
    }
}
