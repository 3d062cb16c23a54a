/*
 * Runs a timed area attack: each call of m_8119_ advances ticksAlive, and the server side pulls
 * nearby players toward the entity, then raises an implosion flag, then deals one distance-scaled
 * blast with knockback, while the other side of the f_46443_ check only draws particles. The
 * DETONATED and IMPLODING synced flags carry phase changes to the particle code, and the private
 * hasDetonated field keeps the blast from repeating. Damage is credited to an owner stored by UUID
 * and resolved through getOwner, which only finds it on a ServerLevel. ticksAlive, hasDetonated
 * and the owner UUID are written to and read from NBT so a saved entity resumes its timeline.
 */
package selnenor.vault.entity.boss.attack.vessel;

import selnenor.vault.init.ModEntities;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * Schedule by ticksAlive: pulling through 75, the implosion flag raised at 75 in the same call as
 * the last pull, the blast at 85, and removal on the first call where ticksAlive exceeds 105.
 */
public class BlackHoleEntity extends Entity {
    // ===== SYNCED DATA =====
    private static final EntityDataAccessor<Boolean> DETONATED =
            SynchedEntityData.m_135353_(BlackHoleEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Both flags start false in m_8097_ and are only ever set to true by the server branch of
     * m_8119_; nothing resets them.
     */
    private static final EntityDataAccessor<Boolean> IMPLODING =
            SynchedEntityData.m_135353_(BlackHoleEntity.class, EntityDataSerializers.f_135035_);

    // ===== CONSTANTS =====
    private static final int PULL_DURATION_TICKS = 75;      // 3.75 seconds - sustained suck
    /**
     * Equal to PULL_DURATION_TICKS, so at tick 75 pullEntities still runs and the implosion starts
     * in the same call.
     */
    private static final int IMPLODE_TICK = 75;             // start implosion animation
    /**
     * spawnImplodeParticles divides by DETONATE_TICK - IMPLODE_TICK, so these two must stay
     * different.
     */
    private static final int DETONATE_TICK = 85;            // explode shortly after implosion
    /**
     * The check is "greater than", so the entity is removed at ticksAlive 106, 21 calls after the
     * blast.
     */
    private static final int TOTAL_LIFETIME = 105;          // auto-despawn after detonation
    private static final double PULL_RADIUS = 16.0;         // large pull area
    private static final double DAMAGE_RADIUS = 12.0;       // explosion damage area
    /**
     * Blast damage falls off linearly from CENTER_DAMAGE at distance 0 to EDGE_DAMAGE at
     * DAMAGE_RADIUS; players beyond DAMAGE_RADIUS are skipped.
     */
    private static final float CENTER_DAMAGE = 20.0f;       // massive center explosion damage
    private static final float EDGE_DAMAGE = 6.0f;          // edge explosion damage
    private static final float PULL_TICK_DAMAGE = 1.0f;     // damage while pulling
    /**
     * Also the base duration of the pull-phase slowness effect: 15 + 20 = 35.
     */
    private static final int PULL_DAMAGE_INTERVAL = 15;     // damage every 0.75s while pulling

    // ===== STATE =====
    private int ticksAlive;
    /**
     * Only the UUID is kept; getOwner looks the entity up again each time, so an owner that cannot
     * be found gives the fallback damage source.
     */
    @Nullable
    private UUID ownerUUID;
    /**
     * Server-side guard for detonate, separate from the synced DETONATED flag that the public
     * hasDetonated() reads; it is saved to NBT so a reloaded entity past tick 85 does not blast
     * again.
     */
    private boolean hasDetonated;
    /**
     * Players inside this distance get no velocity change but still receive slowness and pull
     * damage.
     */
    private static final double MIN_PULL_DISTANCE = 3.0;

    /**
     * Constructor taking the EntityType; the owner-aware constructor below delegates here with
     * ModEntities.BLACK_HOLE.
     */
    public BlackHoleEntity(EntityType<?> type, Level world) {
        super(type, world);
        this.f_19794_ = true;
    }

    /**
     * owner may be null, in which case ownerUUID stays null and all damage uses the fallback
     * source.
     */
    public BlackHoleEntity(Level world, Vec3 position, @Nullable LivingEntity owner) {
        this(ModEntities.BLACK_HOLE, world);
        this.m_146884_(position);
        if (owner != null) {
            this.ownerUUID = owner.m_142081_();
        }
    }

    /**
     * Registers both synced flags as false so hasDetonated() and isImploding() have a value from
     * the start.
     */
    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DETONATED, false);
        this.f_19804_.m_135372_(IMPLODING, false);
    }

    public int getTicksAlive() {
        return this.ticksAlive;
    }

    public boolean hasDetonated() {
        return this.f_19804_.m_135370_(DETONATED);
    }

    public boolean isImploding() {
        return this.f_19804_.m_135370_(IMPLODING);
    }

    /**
     * ticksAlive is incremented before any check, so the first call sees 1; the lifetime check
     * comes first so a removed entity does no further work that call.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        this.ticksAlive++;

        if (this.ticksAlive > TOTAL_LIFETIME) {
            this.m_146870_();
            return;
        }

        // When f_46443_ is true only particles are drawn and the phase logic below is skipped, so
        // damage, sounds and flag changes come only from the other side.
        if (this.f_19853_.f_46443_) {
            this.spawnAmbientParticles();
            return;
        }

        // ===== PHASE 1: PULLING (0-75 ticks) =====
        if (ticksAlive <= PULL_DURATION_TICKS) {
            // Runs for ticksAlive 1 through 75 inclusive.
            this.pullEntities();
            this.spawnServerParticles();
        }

        // ===== PHASE 2: IMPLODING (75-85 ticks) =====
        if (!this.isImploding() && this.ticksAlive >= IMPLODE_TICK) {
            // Guarded by isImploding so the sound plays once; the synced value switches the
            // particle code to spawnImplodeParticles.
            this.f_19804_.m_135381_(IMPLODING, true);
            // Implosion sound
            if (this.f_19853_ instanceof ServerLevel serverLevel) {
                serverLevel.m_6263_(null,
                        this.m_20185_(), this.m_20186_(), this.m_20189_(),
                        SoundEvents.f_12377_, SoundSource.HOSTILE, 2.0f, 0.3f);
            }
        }

        // ===== PHASE 3: DETONATION (85+ ticks) =====
        if (!this.hasDetonated && this.ticksAlive >= DETONATE_TICK) {
            // detonate runs before the flags are set; the field stops it running again on later
            // calls and the synced flag stops the ambient particles.
            this.detonate();
            this.hasDetonated = true;
            this.f_19804_.m_135381_(DETONATED, true);
        }
    }

    /**
     * Pull speed ramps with progress: at ticksAlive 1 pullStrength is about 0.122, at 75 it is
     * 0.12 + 0.22 = 0.34. Each player's new velocity is 0.75 of the old plus the pull, so repeated
     * calls keep dragging even while the player moves away.
     */
    private void pullEntities() {
        // Ramp up pull strength over time
        double progress = (double) this.ticksAlive / PULL_DURATION_TICKS;
        double pullStrength = 0.12 + progress * 0.22;

        // Get owner for damage source
        Entity owner = this.getOwner();
        // Built once per call from getOwner; if no living owner is resolved, the fallback source
        // f_19319_ is used.
        DamageSource source = owner instanceof LivingEntity livingOwner
                ? DamageSource.m_19370_(livingOwner)
                : DamageSource.f_19319_;

        AABB affectedBox = this.m_142469_().m_82400_(PULL_RADIUS);
        // Players failing the m_7500_ or m_5833_ checks are left out of all pull effects.
        List<Player> players = this.f_19853_.m_6443_(Player.class, affectedBox,
                player -> !player.m_7500_() && !player.m_5833_());

        for (Player player : players) {
            double dist = player.m_20270_(this);
            // The box query can return players farther than PULL_RADIUS, so the exact distance
            // trims them.
            if (dist > PULL_RADIUS) {
                continue;
            }

            // Don't pull if already very very close
            if (dist > MIN_PULL_DISTANCE) {
                // Strong pull - accelerates as it gets closer
                Vec3 pullDirection = this.m_20182_().m_82546_(player.m_20182_()).m_82541_();
                // Stronger when closer
                double distanceFactor = 1.0 - (dist / PULL_RADIUS) * 0.6;
                // distanceFactor runs from 1.0 at the center to 0.4 at PULL_RADIUS; at dist 4 and
                // tick 75 it is 1 - 0.25 * 0.6 = 0.85, giving a pull of 0.34 * 0.85 ≈ 0.29 toward
                // the center.
                Vec3 pullVelocity = pullDirection.m_82490_(pullStrength * distanceFactor);

                // Apply velocity with some resistance so players get pulled but can struggle
                Vec3 currentMotion = player.m_20184_();
                // Scaling the old motion by 0.75 each call keeps velocity from piling up without
                // bound while still letting the player's own movement count.
                Vec3 dampedMotion = currentMotion.m_82490_(0.75);
                player.m_20256_(dampedMotion.m_82549_(pullVelocity));
                player.f_19864_ = true;
            }

            // Slowness to make them easier targets
            if (this.ticksAlive % 30 == 0) {
                // Fires at ticksAlive 30 and 60 within the pull window; progress is below 1 at
                // both, so (int) progress is 0 and the amplifier is 1, with a duration of 35.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                        PULL_DAMAGE_INTERVAL + 20, 1 + (int) progress, false, false));
            }

            // Periodic pull-phase damage while close
            if (this.ticksAlive % PULL_DAMAGE_INTERVAL == 0 && dist < 8.0) {
                // f_19802_ is set to 0 right before each m_6469_ call, here and in detonate; hits
                // land at ticksAlive 15, 30, 45, 60 and 75 for players closer than 8, at most five
                // per pull.
                player.f_19802_ = 0;
                player.m_6469_(source, PULL_TICK_DAMAGE);
            }
        }
    }

    /**
     * Plays sounds at the entity position on two cadences, every 10 calls and every 20 calls, so
     * at ticksAlive 20, 40 and 60 both play.
     */
    private void spawnServerParticles() {
        if (!(this.f_19853_ instanceof ServerLevel serverLevel)) return;

        // Pull sound
        if (this.ticksAlive % 10 == 0) {
            serverLevel.m_6263_(null,
                    this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_11737_, SoundSource.HOSTILE, 2.0f, 0.3f);
        }
        // Tension sound
        if (this.ticksAlive % 20 == 0) {
            serverLevel.m_6263_(null,
                    this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_12325_, SoundSource.HOSTILE, 1.5f, 0.5f);
        }
    }

    /**
     * Called once, at ticksAlive 85; damages, pushes and slows each player in range, then plays
     * three sounds and spawns the particle bursts through the ServerLevel.
     */
    private void detonate() {
        if (!(this.f_19853_ instanceof ServerLevel serverLevel)) return;

        // Get owner for damage source
        Entity owner = this.getOwner();
        DamageSource source = owner instanceof LivingEntity livingOwner
                ? DamageSource.m_19370_(livingOwner)
                : DamageSource.f_19319_;

        // Damage and knockback players
        AABB affectedBox = this.m_142469_().m_82400_(DAMAGE_RADIUS);
        List<Player> players = serverLevel.m_6443_(Player.class, affectedBox,
                player -> !player.m_7500_() && !player.m_5833_());

        for (Player player : players) {
            double dist = player.m_20270_(this);
            if (dist > DAMAGE_RADIUS) {
                continue;
            }

            // Damage falloff: center = full damage, edge = minimum damage
            float distanceFraction = (float)(dist / DAMAGE_RADIUS);
            // Linear falloff: at dist 6 the fraction is 0.5, giving 20 - 14 * 0.5 = 13; at the rim
            // it is 6.
            float damage = CENTER_DAMAGE - (CENTER_DAMAGE - EDGE_DAMAGE) * distanceFraction;

            player.f_19802_ = 0;
            player.m_6469_(source, damage);

            // Strong outward knockback
            Vec3 knockDir = player.m_20182_().m_82546_(this.m_20182_());
            double knockDist = knockDir.m_165924_();
            // A near-zero offset has no direction to normalize, so the push is skipped then;
            // otherwise the negated x and z components go to m_147240_ with strength 1.0.
            if (knockDist > 0.01) {
                knockDir = knockDir.m_82541_();
                player.m_147240_(1.0, -knockDir.f_82479_, -knockDir.f_82481_);
            }
            // The 0.4 upward boost is added even when the horizontal push was skipped.
            player.m_20256_(player.m_20184_().m_82520_(0, 0.4, 0));
            player.f_19864_ = true;

            // Brief slowness
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 2, false, false));
        }

        // Explosion sounds - layered and powerful
        serverLevel.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                SoundEvents.f_11913_, SoundSource.HOSTILE, 3.0f, 0.3f);
        serverLevel.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                SoundEvents.f_12555_, SoundSource.HOSTILE, 2.5f, 0.4f);
        serverLevel.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                SoundEvents.f_11860_, SoundSource.HOSTILE, 2.0f, 0.5f);

        // Massive explosion particle effect
        serverLevel.m_8767_(ParticleTypes.f_123812_,
                this.m_20185_(), this.m_20186_(), this.m_20189_(),
                3, 0.5, 0.5, 0.5, 0.0);

        // Dense particle cloud - wide sweep
        serverLevel.m_8767_(ParticleTypes.f_123799_,
                this.m_20185_(), this.m_20186_(), this.m_20189_(),
                150, 4.0, 2.5, 4.0, 0.2);

        // Cloud showing corruption spread
        serverLevel.m_8767_(ParticleTypes.f_123810_,
                this.m_20185_(), this.m_20186_(), this.m_20189_(),
                80, 3.0, 2.0, 3.0, 0.35);

        // Particles for shockwave feel
        serverLevel.m_8767_(ParticleTypes.f_123762_,
                this.m_20185_(), this.m_20186_(), this.m_20189_(),
                100, 3.5, 2.0, 3.5, 0.12);

        // Slow drifting cloud
        serverLevel.m_8767_(ParticleTypes.f_123755_,
                this.m_20185_(), this.m_20186_(), this.m_20189_(),
                40, 2.5, 1.5, 2.5, 0.06);

        // Pillar above the center
        serverLevel.m_8767_(ParticleTypes.f_123777_,
                this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(),
                20, 1.0, 0.5, 1.0, 0.04);

        // Fast wide sweep
        serverLevel.m_8767_(ParticleTypes.f_123789_,
                this.m_20185_(), this.m_20186_() + 0.5, this.m_20189_(),
                60, 2.0, 1.5, 2.0, 0.5);

        // Shockwave ring - 4 concentric rings expanding outward
        for (int ring = 0; ring < 4; ring++) {
            // Four rings at radii 2, 5, 8 and 11 with 16, 24, 32 and 40 evenly spaced points, 112
            // points in all, each spawning two particle calls.
            double radius = 2.0 + ring * 3.0;
            int count = 16 + ring * 8;
            for (int i = 0; i < count; i++) {
                double angle = Math.PI * 2.0 / count * i;
                double px = this.m_20185_() + Math.cos(angle) * radius;
                double pz = this.m_20189_() + Math.sin(angle) * radius;
                serverLevel.m_8767_(ParticleTypes.f_123744_,
                        px, this.m_20186_() + 0.2, pz,
                        1, 0.05, 0.1, 0.05, 0.02);
                serverLevel.m_8767_(ParticleTypes.f_123799_,
                        px, this.m_20186_() + 0.5, pz,
                        2, 0.1, 0.2, 0.1, 0.03);
            }
        }
    }

    /**
     * Client-side ambient particles. Escalate intensity as pull progresses.
     */
    private void spawnAmbientParticles() {
        // Reads the synced flag, so particles stop once the server's detonation reaches this side.
        if (this.hasDetonated()) {
            return;
        }

        // During implosion phase - particles rush inward before detonation
        if (this.isImploding()) {
            // The implosion path replaces all ambient effects below while the flag is set.
            spawnImplodeParticles();
            return;
        }

        // Intensity ramps up over first 75 ticks (3.75 seconds)
        float progress = Math.min((float) this.ticksAlive / PULL_DURATION_TICKS, 1.0f);
        // progress is capped at 1, so counts stop growing past ticksAlive 75; at ticksAlive 38
        // progress is about 0.507 and spiralCount is 6 + 7 = 13.
        int spiralCount = 6 + (int)(progress * 14); // 6->20 particles per tick

        // Inward spiral particles
        for (int i = 0; i < spiralCount; i++) {
            // Spreads the particles evenly around a circle that rotates by 0.15 radians per call.
            double spiralAngle = ((double) this.ticksAlive * 0.15) + (double) i / spiralCount * Math.PI * 2.0;
            // Start from outside and spiral inward
            double maxRadius = 4.0 - progress * 2.0; // shrinks as time goes on: 4->2
            // Radius is random from 0.5 to 0.5 + maxRadius: 0.5 to 4.5 at the start, 0.5 to 2.5 at
            // full progress.
            double radius = 0.5 + this.f_19796_.nextDouble() * maxRadius;
            double height = (this.f_19796_.nextDouble() - 0.5) * 3.0;

            double px = this.m_20185_() + Math.cos(spiralAngle) * radius;
            double pz = this.m_20189_() + Math.sin(spiralAngle) * radius;
            double py = this.m_20186_() + height;

            // Velocity toward center - speeds up as closer to detonation
            double inwardStrength = 0.1 + progress * 0.15; // 0.1->0.25
            // Velocity is the offset to the center times inwardStrength, so farther particles move
            // faster and all head to the center.
            double vx = (this.m_20185_() - px) * inwardStrength;
            double vz = (this.m_20189_() - pz) * inwardStrength;
            double vy = (this.m_20186_() - py) * inwardStrength * 0.5;

            this.f_19853_.m_7106_(ParticleTypes.f_123799_, px, py, pz, vx, vy, vz);
        }

        // Debris getting sucked in - more as progress increases
        int debrisCount = 2 + (int)(progress * 6); // 2->8
        for (int i = 0; i < debrisCount; i++) {
            double angle = this.f_19796_.nextDouble() * Math.PI * 2;
            // Spawn distance runs from 2 to 8 at the start, shrinking to 2 to 5 at full progress.
            double dist = 2.0 + this.f_19796_.nextDouble() * (6.0 - progress * 3.0);
            double px = this.m_20185_() + Math.cos(angle) * dist;
            double pz = this.m_20189_() + Math.sin(angle) * dist;
            double py = this.m_20186_() + (this.f_19796_.nextDouble() - 0.5) * 2.0;

            double vx = (this.m_20185_() - px) * 0.06;
            double vz = (this.m_20189_() - pz) * 0.06;
            this.f_19853_.m_7106_(ParticleTypes.f_123762_, px, py, pz, vx, 0.01, vz);

            // The chance of the extra, faster particle grows from 30% to 60% with progress.
            if (this.f_19796_.nextFloat() < 0.3f + progress * 0.3f) {
                this.f_19853_.m_7106_(ParticleTypes.f_123810_, px, py, pz, vx * 1.5, 0.02, vz * 1.5);
            }
        }

        // Energy arcs once past 30% progress
        if (progress > 0.3f) {
            // Because this block needs progress above 0.3, at least one arc is drawn: 1 while
            // progress is below 0.5, and 4 only at progress 1.
            int arcCount = (int)(progress * 4); // 0->4
            for (int i = 0; i < arcCount; i++) {
                double arcAngle = this.f_19796_.nextDouble() * Math.PI * 2;
                double arcRadius = 0.3 + this.f_19796_.nextDouble() * 0.5;
                this.f_19853_.m_7106_(ParticleTypes.f_123789_,
                        this.m_20185_() + Math.cos(arcAngle) * arcRadius,
                        this.m_20186_() + (this.f_19796_.nextDouble() - 0.5) * 1.5,
                        this.m_20189_() + Math.sin(arcAngle) * arcRadius,
                        0.0, 0.05, 0.0);
            }
        }

        // Faster orbiting ring as it intensifies - gives "spinning up" feeling
        double ringSpeed = 0.2 + progress * 0.3; // 0.2 -> 0.5 rad/tick
        int ringCount = 12 + (int)(progress * 12); // 12->24
        // Radius is 0.8 offset by 0.2 times Mth.m_14031_(ticksAlive * 0.1), so it changes from
        // call to call.
        double ringRadius = 0.8 + Mth.m_14031_(this.ticksAlive * 0.1f) * 0.2;
        for (int i = 0; i < ringCount; i++) {
            double angle = (Math.PI * 2.0 / ringCount) * i + (double) this.ticksAlive * ringSpeed;
            double px = this.m_20185_() + Math.cos(angle) * ringRadius;
            double pz = this.m_20189_() + Math.sin(angle) * ringRadius;
            this.f_19853_.m_7106_(ParticleTypes.f_123760_,
                    px, this.m_20186_(), pz,
                    (this.f_19796_.nextDouble() - 0.5) * 0.02,
                    0.05,
                    (this.f_19796_.nextDouble() - 0.5) * 0.02);
        }

        // Core particle every other tick
        if (this.ticksAlive % 2 == 0) {
            // Fires on even ticksAlive values only.
            this.f_19853_.m_7106_(ParticleTypes.f_123755_,
                    this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    0.0, 0.01, 0.0);
        }

        // Asymmetric flicker - creates unstable feeling
        if (progress > 0.5f && this.ticksAlive % 4 == 0) {
            // Runs on every fourth call once progress passes 0.5, placing three particles within
            // 0.6 of the center.
            for (int i = 0; i < 3; i++) {
                double flickerAngle = this.f_19796_.nextDouble() * Math.PI * 2;
                double flickerDist = this.f_19796_.nextDouble() * 0.6;
                this.f_19853_.m_7106_(ParticleTypes.f_123745_,
                        this.m_20185_() + Math.cos(flickerAngle) * flickerDist,
                        this.m_20186_() + (this.f_19796_.nextDouble() - 0.5) * 0.8,
                        this.m_20189_() + Math.sin(flickerAngle) * flickerDist,
                        0.0, 0.02, 0.0);
            }
        }
    }

    /**
     * Implosion throb animation - particles rush inward while the anchor
     * visually collapses before detonation.
     */
    private void spawnImplodeParticles() {
        // implodeTick counts calls since 75, and shrink falls linearly from 1 toward 0 over the 10
        // calls to DETONATE_TICK; at ticksAlive 80 shrink is 0.5.
        int implodeTick = this.ticksAlive - IMPLODE_TICK;
        float shrink = 1.0f - (float) implodeTick / (DETONATE_TICK - IMPLODE_TICK);

        // Particles spawn on a shrinking shell and rush inward
        for (int i = 0; i < 20; i++) {
            double angle = this.f_19796_.nextDouble() * Math.PI * 2;
            double startRadius = 3.0 + this.f_19796_.nextDouble() * 5.0;
            double height = (this.f_19796_.nextDouble() - 0.5) * 3.0;

            // Shell radius is 3 to 8 scaled by shrink, so at shrink 0.5 particles start 1.5 to 4
            // from the center.
            double px = this.m_20185_() + Math.cos(angle) * startRadius * shrink;
            double pz = this.m_20189_() + Math.sin(angle) * startRadius * shrink;
            double py = this.m_20186_() + height;

            // Fast rush toward center
            double vx = (this.m_20185_() - px) * 0.3;
            double vz = (this.m_20189_() - pz) * 0.3;
            double vy = (this.m_20186_() - py) * 0.2;

            this.f_19853_.m_7106_(ParticleTypes.f_123799_, px, py, pz, vx, vy, vz);
            this.f_19853_.m_7106_(ParticleTypes.f_123762_, px, py, pz, vx * 0.5, vy * 0.5, vz * 0.5);
        }

        // Core sparks - tiny particles at center
        for (int i = 0; i < 5; i++) {
            double angle = this.f_19796_.nextDouble() * Math.PI * 2;
            // The spark radius shrinks with the shell, from 0.3 down toward 0.
            double r = 0.3 * shrink;
            this.f_19853_.m_7106_(ParticleTypes.f_123789_,
                    this.m_20185_() + Math.cos(angle) * r,
                    this.m_20186_() + (this.f_19796_.nextDouble() - 0.5) * 1.0,
                    this.m_20189_() + Math.sin(angle) * r,
                    0.0, 0.05, 0.0);
        }
    }

    /**
     * Resolves the stored UUID through m_8791_ only on a ServerLevel, returning whatever that
     * lookup yields; on the other side, or with no stored UUID, the result is null.
     */
    @Nullable
    public Entity getOwner() {
        if (this.ownerUUID != null && this.f_19853_ instanceof ServerLevel serverLevel) {
            return serverLevel.m_8791_(this.ownerUUID);
        }
        return null;
    }

    /**
     * Restores the fields that m_7380_ writes, under the same keys; Owner is read only if the tag
     * reports it present, so ownerUUID otherwise keeps its current value.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {
        this.ticksAlive = tag.m_128451_("TicksAlive");
        this.hasDetonated = tag.m_128471_("HasDetonated");
        if (tag.m_128403_("Owner")) {
            this.ownerUUID = tag.m_128342_("Owner");
        }
    }

    /**
     * Writes Owner only when a UUID is held, matching the presence check in m_7378_.
     */
    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("TicksAlive", this.ticksAlive);
        tag.m_128379_("HasDetonated", this.hasDetonated);
        if (this.ownerUUID != null) {
            tag.m_128362_("Owner", this.ownerUUID);
        }
    }

    /**
     * Builds the spawn packet with Forge's NetworkHooks for this custom entity type.
     */
    @Override
    public Packet<?> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
