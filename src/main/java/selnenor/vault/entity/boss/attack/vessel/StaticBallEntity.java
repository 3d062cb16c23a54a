/*
 * Runs a homing projectile that is driven entirely on the server. Each tick it looks up its target
 * player again by UUID, turns its unit direction toward the target's mid-height, moves 0.4 blocks
 * along that direction and then tests for overlap with players. Clients only count ticks and draw
 * the trail. The age, owner, target and direction are the only state. They are written to and read
 * from NBT, so a reloaded ball resumes with the same heading and remaining lifetime.
 */
package selnenor.vault.entity.boss.attack.vessel;

import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModEntities;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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
 * A homing ball that flies toward its target player, re-aiming by at most 15&deg; per tick.
 *
 * <p>On contact with a player the ball deals 5% of that player's max health, applies
 * {@link selnenor.vault.init.ModEffects#SLOWNESS} (amplifier 5) for 2 seconds and a short
 * {@link MobEffects#BLINDNESS} flash, then despawns. It also despawns if struck by a player,
 * or once it exceeds its 10s maximum lifetime.
 */
public class StaticBallEntity extends Entity {

    // 10s at 20 ticks/s
    private static final int MAX_LIFETIME_TICKS = 10 * 20;

    // Flight speed in blocks per tick.
    private static final float SPEED = 0.4f;

    // Maximum re-aim angle per tick (15 degrees).
    private static final float MAX_TURN_DEGREES_PER_TICK = 15f;

    // Fraction of the player's max health dealt per hit.
    private static final float MAX_HP_DAMAGE_FRACTION = 0.05f;

    // Duration of the slowness applied on contact: 2s.
    private static final int STUN_DURATION_TICKS = 2 * 20;

    /**
     * Incremented on both sides before anything else. Because the check is strictly greater than
     * 200, the ball lives through tick 200 and is discarded on tick 201.
     */
    private int ticksAlive;
    /**
     * Kept as UUIDs and looked up through the server level whenever needed, so an owner or target
     * that is gone simply resolves to null.
     */
    @Nullable private UUID ownerUUID;
    @Nullable private UUID targetUUID;

    // Unit vector of the flight direction; updated each tick while homing.
    private Vec3 direction = Vec3.f_82478_;

    /**
     * Leaves direction at the zero vector. When a target is later found, updateDirection reads
     * that as yaw 0 and pitch 0, pointing along +X, and turns from there.
     */
    public StaticBallEntity(EntityType<?> entityType, Level world) {
        super(entityType, world);
        this.f_19794_ = true; // noPhysics: passes through blocks
    }

    /**
     * @param target player the ball homes in on. May be null.
     */
    public StaticBallEntity(Level world, Vec3 position, @Nullable LivingEntity owner, @Nullable Player target) {
        // Delegates to the two-argument constructor so every ball gets the no-physics flag.
        this(ModEntities.STATIC_BALL, world);
        this.m_146884_(position);
        if (owner != null) {
            this.ownerUUID = owner.m_142081_();
        }
        // Without a target, direction keeps its zero value and never changes, because
        // resolveTarget returns null whenever targetUUID is null.
        if (target != null) {
            this.targetUUID = target.m_142081_();
            // Aim at chest height so the ball doesn't dive into the ground.
            this.direction = target.m_20182_()
                    .m_82520_(0, target.m_20206_() * 0.5, 0)
                    .m_82546_(position)
                    .m_82541_();
        }
    }

    @Override
    protected void m_8097_() {
        // No synced data.
    }

    // -------------------------------------------------------------------------
    // Tick movement
    // -------------------------------------------------------------------------

    @Override
    public void m_8119_() {
        super.m_8119_();

        // The lifetime check runs before the side split, so client copies also discard themselves
        // once they pass 200 ticks.
        this.ticksAlive++;
        if (this.ticksAlive > MAX_LIFETIME_TICKS) {
            this.m_146870_();
            return;
        }

        // Homing, movement and collision run only on the server.
        if (this.f_19853_.f_46443_) {
            // Client: cosmetic trail only.
            this.spawnTrailParticles();
            return;
        }

        // Re-aim toward the target each tick (capped to 15°).
        Player target = this.resolveTarget();
        // If the target cannot be resolved or fails the m_6084_ check, direction is left unchanged
        // and the ball flies straight on its last heading.
        if (target != null && target.m_6084_()) {
            this.updateDirection(target);
        }

        // Normalising again before scaling keeps each step at 0.4 blocks (8 blocks per second)
        // even if direction came from NBT with a non-unit length. The same vector is stored as the
        // velocity and added to the position.
        Vec3 velocity = this.direction.m_82541_().m_82490_(SPEED);
        this.m_20256_(velocity);
        this.m_6034_(
                this.m_20185_() + velocity.f_82479_,
                this.m_20186_() + velocity.f_82480_,
                this.m_20189_() + velocity.f_82481_
        );

        // Collision is tested after the move, so it uses the position the ball reached this tick.
        this.checkPlayerCollision();
    }

    @Nullable
    private Player resolveTarget() {
        // The instanceof check also makes this return null on the client.
        if (this.targetUUID == null || !(this.f_19853_ instanceof ServerLevel serverLevel)) {
            return null;
        }
        Entity entity = serverLevel.m_8791_(this.targetUUID);
        // Applies the same m_5833_ and m_7500_ exclusions as the collision filter, so the ball
        // stops steering toward a player it could not hit.
        if (entity instanceof Player player && !player.m_5833_() && !player.m_7500_()) {
            return player;
        }
        return null;
    }

    /**
     * Gradually rotates {@link #direction} toward the target position, limited to
     * {@link #MAX_TURN_DEGREES_PER_TICK} per tick, then re-normalizes.
     */
    private void updateDirection(Player target) {
        // The aim point is half the target's height above its position. For example, feet at y=64
        // with height 1.8 give an aim point at y=64.9.
        Vec3 toTarget = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
        Vec3 desired = toTarget.m_82546_(this.m_20182_()).m_82541_();

        // Work in yaw (horizontal plane) first, then pitch.
        double currentYaw = Math.atan2(this.direction.f_82481_, this.direction.f_82479_);
        // Yaw is measured in the X/Z plane as atan2(z, x). For example, with a current heading of
        // (1,0,0) and a desired heading of (0,0,1), yaw goes from 0 to 90°, the difference is
        // clamped to 15°, and the new yaw is 15°.
        double desiredYaw = Math.atan2(desired.f_82481_, desired.f_82479_);
        // Normalising picks the shorter way round. For example, from 170° to -170° the raw
        // difference is -340°, which becomes +20° and is then clamped to +15°.
        double yawDiff = normalizeAngle(desiredYaw - currentYaw);
        double maxTurnRad = Math.toRadians(MAX_TURN_DEGREES_PER_TICK);
        double newYaw = currentYaw + clamp(yawDiff, -maxTurnRad, maxTurnRad);

        // Clamping keeps asin from returning NaN when rounding pushes a component slightly past
        // ±1.
        double currentPitch = Math.asin(clamp(this.direction.f_82480_, -1, 1));
        double desiredPitch = Math.asin(clamp(desired.f_82480_, -1, 1));
        // Pitch from asin lies in [-90°, 90°], so this difference needs no wrap-around.
        double pitchDiff = desiredPitch - currentPitch;
        double newPitch = currentPitch + clamp(pitchDiff, -maxTurnRad, maxTurnRad);

        // Rebuilds a unit vector from the clamped yaw and pitch. A heading straight up or down has
        // cosPitch 0 and loses its horizontal part.
        double cosPitch = Math.cos(newPitch);
        this.direction = new Vec3(
                Math.cos(newYaw) * cosPitch,
                Math.sin(newPitch),
                Math.sin(newYaw) * cosPitch
        ).m_82541_();
    }

    /** Damages and stuns the first valid player we overlap with, then despawns. */
    private void checkPlayerCollision() {
        // The ball's box is grown by 0.1 on every side, so contact registers slightly before the
        // boxes touch.
        AABB hitBox = this.m_142469_().m_82400_(0.1);
        List<Player> candidates = this.f_19853_.m_6443_(Player.class, hitBox,
                p -> !p.m_5833_() && !p.m_7500_());

        // Only the first player in the returned list is hit, because the loop returns after one
        // call.
        for (Player player : candidates) {
            this.onHitPlayer(player);
            return;
        }
    }

    private void onHitPlayer(Player player) {
        // Falls back to the generic f_19319_ source when the owner cannot be resolved or is not
        // living.
        Entity owner = this.getOwner();
        // Attribute the hit to the owner when it is a living entity.
        DamageSource source = owner instanceof LivingEntity livingOwner
                ? DamageSource.m_19370_(livingOwner)
                : DamageSource.f_19319_;

        // 5% of the player's max health.
        float damage = player.m_21233_() * MAX_HP_DAMAGE_FRACTION;

        // Bypass i-frames so the hit always lands.
        player.f_19802_ = 0;
        player.m_6469_(source, damage);

        // Slowness lasts 40 ticks at amplifier 5, and blindness lasts 20 ticks at amplifier 0.
        player.m_7292_(new MobEffectInstance(ModEffects.SLOWNESS, STUN_DURATION_TICKS, 5, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 20, 0, false, false));

        this.spawnImpactEffects();
        // Effects are spawned before the discard, while the ball's position is still current.
        this.m_146870_();
    }

    // -------------------------------------------------------------------------
    // Damage / despawn
    // -------------------------------------------------------------------------

    /** Allow attacks. */
    @Override
    public boolean m_6087_() { return true; }

    /**
     * Breaks (despawns) when struck by any player attack.
     * Non-player damage is ignored.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Clients report no damage taken. Only the server decides whether the ball breaks.
        if (this.f_19853_.f_46443_) return false;

        // Only damage whose m_7639_ entity is a player breaks the ball and returns true. Any other
        // source returns false and leaves the ball unchanged.
        if (source.m_7639_() instanceof Player) {
            this.spawnBreakEffects();
            this.m_146870_();
            return true;
        }
        return false;
    }

    // -------------------------------------------------------------------------
    // Effects
    // -------------------------------------------------------------------------

    private void spawnTrailParticles() {
        // Random offsets fall within ±0.15 blocks of the centre.
        double ox = (this.f_19796_.nextDouble() - 0.5) * 0.3;
        double oy = (this.f_19796_.nextDouble() - 0.5) * 0.3;
        double oz = (this.f_19796_.nextDouble() - 0.5) * 0.3;
        this.f_19853_.m_7106_(ParticleTypes.f_123799_, this.m_20185_() + ox, this.m_20186_() + oy, this.m_20189_() + oz, 0, 0.02, 0);
        // The second particle is added every third tick and uses the client-side tick counter.
        if (this.ticksAlive % 3 == 0) {
            this.f_19853_.m_7106_(ParticleTypes.f_123810_, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    (this.f_19796_.nextDouble() - 0.5) * 0.05, 0.02, (this.f_19796_.nextDouble() - 0.5) * 0.05);
        }
    }

    private void spawnBreakEffects() {
        // This only runs from the server-side damage path. The guard makes it a no-op on any other
        // level type.
        if (!(this.f_19853_ instanceof ServerLevel serverLevel)) return;
        serverLevel.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                SoundEvents.f_144242_, SoundSource.HOSTILE, 1.2f, 1.5f);
        serverLevel.m_8767_(ParticleTypes.f_123759_,
                this.m_20185_(), this.m_20186_(), this.m_20189_(), 12, 0.3, 0.3, 0.3, 0.05);
        serverLevel.m_8767_(ParticleTypes.f_123810_,
                this.m_20185_(), this.m_20186_(), this.m_20189_(), 8, 0.2, 0.2, 0.2, 0.1);
        serverLevel.m_8767_(ParticleTypes.f_123799_,
                this.m_20185_(), this.m_20186_(), this.m_20189_(), 6, 0.15, 0.15, 0.15, 0.03);
    }

    private void spawnImpactEffects() {
        // Called from onHitPlayer, which runs only during the server tick.
        if (!(this.f_19853_ instanceof ServerLevel serverLevel)) return;
        serverLevel.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                SoundEvents.f_12558_, SoundSource.HOSTILE, 0.8f, 1.8f);
        serverLevel.m_8767_(ParticleTypes.f_123799_,
                this.m_20185_(), this.m_20186_(), this.m_20189_(), 15, 0.4, 0.4, 0.4, 0.05);
        serverLevel.m_8767_(ParticleTypes.f_123762_,
                this.m_20185_(), this.m_20186_(), this.m_20189_(), 8, 0.2, 0.2, 0.2, 0.03);
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    @Nullable
    public Entity getOwner() {
        // Returns null on the client and when no owner was recorded.
        if (this.ownerUUID == null || !(this.f_19853_ instanceof ServerLevel serverLevel)) return null;
        return serverLevel.m_8791_(this.ownerUUID);
    }

    /**
     * Maps an angle into [-π, π]. A difference of two atan2 results lies within (-2π, 2π), so one
     * loop pass is enough.
     */
    private static double normalizeAngle(double angle) {
        while (angle >  Math.PI) angle -= 2 * Math.PI;
        while (angle < -Math.PI) angle += 2 * Math.PI;
        return angle;
    }

    private static double clamp(double value, double min, double max) {
        // Returns min when value is below it, max when above it, and otherwise value.
        return Math.max(min, Math.min(max, value));
    }

    // -------------------------------------------------------------------------
    // NBT
    // -------------------------------------------------------------------------

    @Override
    protected void m_7378_(CompoundTag tag) {
        // The keys must match those written in the save method below.
        this.ticksAlive = tag.m_128451_("TicksAlive");
        // Owner and Target are read only when present, matching the conditional writes.
        if (tag.m_128403_("Owner")) this.ownerUUID = tag.m_128342_("Owner");
        if (tag.m_128403_("Target")) this.targetUUID = tag.m_128342_("Target");
        // Only DirX is tested, because the writer always stores all three components together.
        if (tag.m_128441_("DirX")) {
            this.direction = new Vec3(
                    tag.m_128459_("DirX"),
                    tag.m_128459_("DirY"),
                    tag.m_128459_("DirZ")
            );
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // The direction is saved as given and re-normalised on the next server tick.
        tag.m_128405_("TicksAlive", this.ticksAlive);
        if (this.ownerUUID != null) tag.m_128362_("Owner", this.ownerUUID);
        if (this.targetUUID != null) tag.m_128362_("Target", this.targetUUID);
        tag.m_128347_("DirX", this.direction.f_82479_);
        tag.m_128347_("DirY", this.direction.f_82480_);
        tag.m_128347_("DirZ", this.direction.f_82481_);
    }

    @Override
    public Packet<?> m_5654_() {
        // Uses the Forge spawning packet so clients create this entity type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
