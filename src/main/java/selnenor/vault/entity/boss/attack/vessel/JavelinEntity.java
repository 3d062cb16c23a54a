/*
 * Simulates a spear that flies under gravity and drag and settles its hits on the server. The
 * constructors give it a launch velocity of 1.2 blocks per tick. Each server tick then moves it
 * and turns it to face its velocity. It next checks, in order, the swept path for mobs (thrown
 * type only), the ground, and nearby players. The boss type damages one player directly, or on
 * landing every player within IMPACT_RADIUS, with damage scaled when the owner is the Vessel; the
 * thrown type hits one mob with its stored damage. The owner is kept as a UUID and resolved only
 * on a server level, and lifetime, landing state and damage are saved with the entity.
 */
package selnenor.vault.entity.boss.attack.vessel;

import selnenor.vault.entity.boss.TheVesselEntity;
import selnenor.vault.entity.entity.PetEntity;
import selnenor.vault.event.ActiveFlags;
import selnenor.vault.gear.unique.Spearhead;
import selnenor.vault.init.ModEntities;

import java.util.Comparator;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * A thrown projectile that arcs under gravity. It either strikes one player directly or lands and
 * damages every player within IMPACT_RADIUS. It is removed after MAX_LIFETIME_TICKS (160) in any
 * case. A player's javelin (THROWN_JAVELIN) instead strikes the first mob on its path once and
 * lands harmlessly.
 */
public class JavelinEntity extends Entity {

    /**
     * Checked after the increment with >, so the javelin is discarded on its 161st tick whether it
     * has landed or not.
     */
    private static final int MAX_LIFETIME_TICKS = 160;
    /**
     * Gravity is subtracted before drag is applied: from rest, the Y speed after one tick is (0 -
     * 0.04) * 0.99 = -0.0396.
     */
    private static final float GRAVITY = 0.04F;
    private static final float DRAG = 0.99F;
    private static final float BASE_DAMAGE = 12.0F;
    private static final double IMPACT_RADIUS = 2.0;

    /**
     * Saved and loaded, so a reloaded javelin keeps its remaining lifetime; it also paces the
     * trail particles on the client.
     */
    private int ticksAlive;

    /**
     * Resolved afresh on every getOwner call; it stays null for a javelin built only from its type
     * unless saved data supplies it.
     */
    @Nullable
    private UUID ownerUUID;

    /**
     * Once true, the tick stops moving the javelin and checking hits, and it only waits for its
     * lifetime to run out.
     */
    private boolean hasLanded;

    /** The hit of a player's javelin, set by its throw. */
    private float thrownDamage;

    public JavelinEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.f_19794_ = false;
    }

    public JavelinEntity(Level level, Vec3 start, Vec3 target, @Nullable LivingEntity owner) {
        this(ModEntities.JAVELIN, level);
        this.m_146884_(start);

        if (owner != null) {
            this.ownerUUID = owner.m_142081_();
        }

        // Calculate launch direction toward target
        Vec3 direction = target.m_82520_(0, 0.5, 0).m_82546_(start).m_82541_();
        // The direction is a unit vector from start toward a point 0.5 above the target, so the
        // launch speed is 1.2 blocks per tick at any distance; gravity then bends the flight below
        // that line.
        float speed = 1.2F;
        this.m_20256_(direction.m_82490_(speed));

        // Set rotation to face travel direction
        double horizontalDistance = Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_);
        // Yaw is atan2(x, z) in degrees: a direction of (1, 0, 0) gives atan2(1, 0) = 90°. Pitch
        // uses the vertical component against the horizontal length.
        this.m_146922_((float) (Mth.m_14136_(direction.f_82479_, direction.f_82481_) * (180.0 / Math.PI)));
        this.m_146926_((float) (Mth.m_14136_(direction.f_82480_, horizontalDistance) * (180.0 / Math.PI)));
        // Copying the rotation into the previous-tick fields keeps the first rendered frame from
        // interpolating from zero.
        this.f_19859_ = this.m_146908_();
        this.f_19860_ = this.m_146909_();
    }

    /** A player's javelin, thrown from the thrower's eyes along his look at the Vessel's speed. */
    public JavelinEntity(Level level, Player thrower, float damage) {
        // No aim offset or rotation is set here; the first tick sets the rotation from the
        // velocity.
        this(ModEntities.THROWN_JAVELIN, level);
        this.m_146884_(thrower.m_146892_());
        this.ownerUUID = thrower.m_142081_();
        // Read only by onHitMob; boss javelins leave it at 0 and use getScaledDamage instead.
        this.thrownDamage = damage;
        this.m_20256_(thrower.m_20154_().m_82490_(1.2F));
    }

    /**
     * The variant is told apart by entity type, so it survives save and load without a separate
     * flag.
     */
    private boolean isThrown() {
        return this.m_6095_() == ModEntities.THROWN_JAVELIN;
    }

    @Override
    protected void m_8097_() {
        // No synced data needed
    }

    public boolean hasLanded() {
        return this.hasLanded;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        this.ticksAlive++;

        // This runs before the landed check, so landed javelins still expire.
        if (this.ticksAlive > MAX_LIFETIME_TICKS) {
            this.m_146870_();
            return;
        }

        if (this.hasLanded) {
            return;
        }

        // Apply gravity and drag
        Vec3 velocity = this.m_20184_();
        // The updated velocity is stored before the move, so the position and rotation below use
        // the post-gravity value.
        velocity = velocity.m_82520_(0, -GRAVITY, 0);
        velocity = velocity.m_82490_(DRAG);
        this.m_20256_(velocity);

        // Move
        double newX = this.m_20185_() + velocity.f_82479_;
        double newY = this.m_20186_() + velocity.f_82480_;
        double newZ = this.m_20189_() + velocity.f_82481_;
        // The position is set directly with no block collision sweep; ground contact is found only
        // by the block checks below.
        this.m_6034_(newX, newY, newZ);

        // Update rotation to match velocity
        double horizontalSpeed = velocity.m_165924_();
        this.m_146922_((float) (Mth.m_14136_(velocity.f_82479_, velocity.f_82481_) * (180.0 / Math.PI)));
        this.m_146926_((float) (Mth.m_14136_(velocity.f_82480_, horizontalSpeed) * (180.0 / Math.PI)));

        // Client copies fly the same path to animate locally and only draw trail particles; hits
        // and landing happen only on the server.
        if (this.f_19853_.f_46443_) {
            spawnTrailParticles();
            return;
        }

        // The mob check runs before the ground check, so a thrown javelin that reaches a mob and
        // the ground in the same move hits the mob.
        if (isThrown()) {
            hitFirstMobOnPath(velocity);
        }

        // Check for ground collision
        if (!this.f_19853_.m_8055_(this.m_142538_()).m_60795_()
                || !this.f_19853_.m_8055_(this.m_142538_().m_7495_()).m_60795_()
                && this.m_20186_() - Math.floor(this.m_20186_()) < 0.3) {
            // && binds tighter than ||: it lands inside a non-air block, or above one when the
            // fractional Y is under 0.3. The direct-hit check is skipped on the landing tick, so a
            // player in both ranges is damaged once.
            onLand();
            return;
        }

        // Check for player collision
        checkPlayerCollision();
    }

    /**
     * Boss javelins only: the first player in the box grown by 0.3 is hit and the loop returns at
     * once, so a javelin strikes at most one player directly. Creative and spectator players are
     * skipped.
     */
    private void checkPlayerCollision() {
        if (isThrown()) return;
        AABB hitBox = this.m_142469_().m_82400_(0.3);
        java.util.List<Player> nearbyPlayers = this.f_19853_.m_6443_(
                Player.class,
                hitBox,
                p -> !p.m_7500_() && !p.m_5833_()
        );

        for (Player player : nearbyPlayers) {
            onHitPlayer(player);
            return;
        }
    }

    private void onHitPlayer(Player player) {
        // With no loaded living owner the hit uses the plain source on the next branch; the
        // javelin is discarded after the hit.
        Entity owner = getOwner();
        DamageSource damageSource = owner instanceof LivingEntity living
                ? DamageSource.m_19370_(living)
                : DamageSource.f_19319_;

        // Clearing the player's invulnerability timer lets this hit count even if the player was
        // hurt moments before.
        player.f_19802_ = 0;
        player.m_6469_(damageSource, getScaledDamage());

        spawnImpactEffects();
        this.m_146870_();
    }

    private void onLand() {
        // This is set before the thrown check, so a thrown javelin also stops in place, dealing no
        // damage.
        this.hasLanded = true;
        if (isThrown()) return;

        // Deal AoE damage on landing
        if (this.f_19853_ instanceof ServerLevel serverLevel) {
            java.util.List<Player> nearbyPlayers = serverLevel.m_6443_(
                    Player.class,
                    this.m_142469_().m_82400_(IMPACT_RADIUS),
                    p -> !p.m_7500_() && !p.m_5833_()
            );

            for (Player player : nearbyPlayers) {
                double distance = player.m_20270_(this);
                // The box grown by IMPACT_RADIUS reaches further at its corners; this distance
                // check trims it, so a player 2.5 blocks away inside the box is skipped.
                if (distance > IMPACT_RADIUS) continue;

                Entity owner = getOwner();
                DamageSource damageSource = owner instanceof LivingEntity living
                        ? DamageSource.m_19370_(living)
                        : DamageSource.f_19319_;

                player.f_19802_ = 0;
                player.m_6469_(damageSource, getScaledDamage());
            }

            // The effects play once per landing, even when no player was in range.
            spawnImpactEffects();
        }
    }

    /** The living mob nearest the javelin's last position among those its move this tick passed. */
    private void hitFirstMobOnPath(Vec3 velocity) {
        // The tick has already added the velocity, so subtracting it gives the position before
        // this tick's move.
        Vec3 from = this.m_20182_().m_82546_(velocity);
        // The current box stretched back along the move and grown by 0.3 covers the whole volume
        // swept this tick.
        AABB path = this.m_142469_().m_82369_(velocity.m_82490_(-1.0)).m_82400_(0.3);
        // Dead mobs and pets are excluded; the one nearest the start point is the one the javelin
        // reached first.
        this.f_19853_.m_6443_(Mob.class, path, mob -> mob.m_6084_() && !(mob instanceof PetEntity)).stream()
                .min(Comparator.comparingDouble(mob -> mob.m_20238_(from)))
                .ifPresent(this::onHitMob);
    }

    /** The thrower's javelin hit, which may carry his on-hit effects (see Spearhead). */
    private void onHitMob(Mob mob) {
        Entity owner = getOwner();
        mob.f_19802_ = 0;
        // The source is a thrown hit from this javelin credited to the owner, which is null if the
        // owner isn't loaded. The javelin is discarded afterwards whether or not the flag check
        // lets the damage run.
        ActiveFlags.IS_JAVELIN_ATTACKING.runIfNotSet(() -> Spearhead.hitCarryingOnHits(owner, false,
                () -> mob.m_6469_(DamageSource.m_19340_(this, owner), this.thrownDamage)));

        spawnImpactEffects();
        this.m_146870_();
    }

    private void spawnTrailParticles() {
        // Trail particles
        this.f_19853_.m_7106_(net.minecraft.core.particles.ParticleTypes.f_123762_,
                this.m_20185_(), this.m_20186_(), this.m_20189_(),
                0, 0.01, 0);

        // One particle drifts up every tick; on even ticks a second appears, jittered by up to
        // ±0.075 on each axis.
        if (this.ticksAlive % 2 == 0) {
            this.f_19853_.m_7106_(net.minecraft.core.particles.ParticleTypes.f_123744_,
                    this.m_20185_() + (this.f_19796_.nextDouble() - 0.5) * 0.15,
                    this.m_20186_() + (this.f_19796_.nextDouble() - 0.5) * 0.15,
                    this.m_20189_() + (this.f_19796_.nextDouble() - 0.5) * 0.15,
                    0, 0, 0);
        }
    }

    private void spawnImpactEffects() {
        // Only the server level sends the sound and particles, which reach clients from there.
        if (this.f_19853_ instanceof ServerLevel serverLevel) {
            serverLevel.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_12521_, SoundSource.HOSTILE, 0.6F, 1.5F);
            serverLevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123762_,
                    this.m_20185_(), this.m_20186_() + 0.1, this.m_20189_(),
                    8, 0.3, 0.1, 0.3, 0.02);
            serverLevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123759_,
                    this.m_20185_(), this.m_20186_() + 0.1, this.m_20189_(),
                    5, 0.2, 0.1, 0.2, 0.01);
        }
    }

    private float getScaledDamage() {
        Entity owner = getOwner();
        // Any other or missing owner gets the flat 12.
        if (owner instanceof TheVesselEntity vessel) {
            return vessel.getLegacyScaledDamage(BASE_DAMAGE);
        }

        return BASE_DAMAGE;
    }

    @Nullable
    public Entity getOwner() {
        // Returns null on the client, and when the owner entity isn't loaded.
        if (this.ownerUUID != null && this.f_19853_ instanceof ServerLevel serverLevel) {
            return serverLevel.m_8791_(this.ownerUUID);
        }

        return null;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Missing keys read as 0 or false.
        this.ticksAlive = tag.m_128451_("TicksAlive");
        this.hasLanded = tag.m_128471_("HasLanded");
        this.thrownDamage = tag.m_128457_("Damage");

        // The owner is read only when present, matching the write below, which skips a null owner.
        if (tag.m_128403_("Owner")) {
            this.ownerUUID = tag.m_128342_("Owner");
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("TicksAlive", this.ticksAlive);
        tag.m_128379_("HasLanded", this.hasLanded);
        tag.m_128350_("Damage", this.thrownDamage);

        if (this.ownerUUID != null) {
            tag.m_128362_("Owner", this.ownerUUID);
        }
    }

    @Override
    public Packet<?> m_5654_() {
        // Forge builds the spawn packet so that clients create this custom entity type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
