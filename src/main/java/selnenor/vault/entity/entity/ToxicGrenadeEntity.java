/*
 * Thrown poison grenade that bounces off blocks and entities, can leave a few lingering poison
 * pools on hard bounces, and bursts either when its fuse runs out or when it hits a target already
 * carrying the thrower's poison while the thrower has the catalyst etching. Damage, radius, fuse
 * length and poison length live in synced entity data: the throw constructor sets them, and the
 * tag methods save and load them. Each tick stores the velocity before movement, and the hit
 * handlers use it to reflect the bounce and to judge impact speed for pools. Pools are handed to
 * ToxicVialPool, which shares isVialTarget with the burst.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.entity.IPlayerAttackIgnore;
import selnenor.vault.gear.etching.EtchingGearAttributes;
import selnenor.vault.gear.etching.EtchingHelper;
import selnenor.vault.gear.etching.EtchingHitShare;
import selnenor.vault.init.ModEntities;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.NovaParticleMessage;
import selnenor.vault.util.damage.DamageOverTimeHelper;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public class ToxicGrenadeEntity extends ThrowableItemProjectile {

    /** Spell id of the grenade's own poison. */
    public static final String TOXIC_VIAL_DOT_SPELL_ID = "toxic_vial";

    /**
     * Pool budget for one grenade; poolsLeft counts down from this value in leavePoolAtBounce.
     */
    private static final int MAX_BOUNCE_POOLS = 3;
    /**
     * Minimum gap in ticks between two pools. lastPoolTick starts at minus this value, so a first
     * bounce even at tick 0 passes the spacing check (0 - (-5) = 5, which is not below 5).
     */
    private static final int BOUNCE_POOL_MIN_TICKS_APART = 5;
    /**
     * Speed in blocks per tick that the grenade must have had just before the hit for the bounce
     * to leave a pool; it is measured from prevVelocity.
     */
    private static final double BOUNCE_POOL_MIN_SPEED = 0.15D;
    /** Bounce pool radius as a share of the grenade's own blast radius. */
    private static final float BOUNCE_POOL_RADIUS_SHARE = 0.6F;
    /**
     * Floor on pool radius. A blast radius of 2 gives 2 × 0.6 = 1.2, which is raised to 1.5, while
     * a radius of 4 gives 2.4.
     */
    private static final float BOUNCE_POOL_MIN_RADIUS = 1.5F;
    /** Share of the grenade's poison damage that each bounce pool carries. */
    private static final float BOUNCE_POOL_SHARE_OF_VIAL_POISON = 0.3F;
    /**
     * Volume of the main shatter sound; the second burst sound plays at 0.6 of this.
     */
    private static final float SHATTER_VOLUME = 0.6F;

    /**
     * The four throw parameters are kept in synced data so both sides can read them; until they
     * are set they hold the zeros defined in m_8097_.
     */
    private static final EntityDataAccessor<Float> DAMAGE =
            SynchedEntityData.m_135353_(ToxicGrenadeEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.m_135353_(ToxicGrenadeEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DURATION =
            SynchedEntityData.m_135353_(ToxicGrenadeEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> POISON_TICKS =
            SynchedEntityData.m_135353_(ToxicGrenadeEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Velocity at the start of the current tick, before the superclass moves the grenade and may
     * call a hit handler; bounce reflects it and leavePoolAtBounce checks its length.
     */
    private Vec3 prevVelocity = Vec3.f_82478_;
    /**
     * Spin angle for rendering; oRoll keeps the previous tick's value so getRoll can blend between
     * the two.
     */
    private float roll, oRoll;
    /**
     * Supplies the damage-over-time multiplier used both by the burst and by every bounce pool; it
     * stays at the no-etching share unless setEtchingHitShare is called.
     */
    private EtchingHitShare etchingHitShare = EtchingHitShare.NO_ETCHING_SHARE;

    private int poolsLeft = MAX_BOUNCE_POOLS;
    private int lastPoolTick = -BOUNCE_POOL_MIN_TICKS_APART;

    /**
     * Constructor from the entity type alone; the throw parameters stay at zero, and a zero
     * DURATION means the fuse never fires.
     */
    public ToxicGrenadeEntity(EntityType<? extends ToxicGrenadeEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Constructor for a live throw: durationTicks is the fuse counted from the grenade's age, and
     * poisonTicks is the length of each poison it applies.
     */
    public ToxicGrenadeEntity(Level level, LivingEntity shooter, float damage, float radius, int durationTicks, int poisonTicks) {
        super(ModEntities.TOXIC_GRENADE, shooter, level);
        m_5602_(shooter);
        this.f_19804_.m_135381_(DAMAGE, damage);
        this.f_19804_.m_135381_(RADIUS, radius);
        this.f_19804_.m_135381_(DURATION, durationTicks);
        this.f_19804_.m_135381_(POISON_TICKS, poisonTicks);
    }

    public void setEtchingHitShare(EtchingHitShare etchingHitShare) {
        this.etchingHitShare = etchingHitShare;
    }

    /**
     * Spin blended between ticks for smooth rendering; partialTick 0 gives oRoll and 1 gives roll.
     */
    public float getRoll(float partialTick) {
        return Mth.m_14179_(partialTick, this.oRoll, this.roll);
    }

    /**
     * Registers the four synced fields with zero defaults.
     */
    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DAMAGE, 0.0F);
        this.f_19804_.m_135372_(RADIUS, 0.0F);
        this.f_19804_.m_135372_(DURATION, 0);
        this.f_19804_.m_135372_(POISON_TICKS, 0);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_41852_;
    }

    /**
     * Per-tick update: it saves roll and velocity before the superclass step, turns the grenade to
     * face its new motion, spins it by speed, and then checks the fuse on the server or emits a
     * trail particle on the client.
     */
    @Override
    public void m_8119_() {
        this.oRoll = this.roll;
        this.prevVelocity = this.m_20184_();
        super.m_8119_();

        Vec3 motion = this.m_20184_();
        // Skips turning when the squared speed is nearly zero, so a still grenade keeps its facing
        // instead of snapping to the angle of a zero vector.
        if (motion.m_82556_() > 1.0E-7) {
            double horizontal = motion.m_165924_();
            // Yaw comes from the horizontal direction and pitch from the climb angle, both
            // converted from radians to degrees.
            this.m_146922_((float) (Mth.m_14136_(motion.f_82479_, motion.f_82481_) * 57.29577951308232D));
            this.m_146926_((float) (Mth.m_14136_(motion.f_82480_, horizontal) * 57.29577951308232D));
            // Spin grows with speed: 0.5 blocks per tick adds 10 to roll each tick.
            this.roll += motion.m_82553_() * 20.0D;
        }

        if (!this.f_19853_.f_46443_) {
            int duration = this.f_19804_.m_135370_(DURATION);
            // With DURATION 40, the grenade bursts on the first server tick on which its age
            // reaches 40.
            if (duration > 0 && this.f_19797_ >= duration) {
                this.explode();
            }
        } else if (this.f_19797_ % 4 == 0) {
            this.f_19853_.m_7106_(ParticleTypes.f_123762_, this.m_20185_(), this.m_20186_(), this.m_20189_(), 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * Entity hit: the grenade shatters at once in the catalyst case; otherwise it bounces away
     * from the hit point and may leave a pool.
     */
    @Override
    protected void m_5790_(EntityHitResult raytrace) {
        super.m_5790_(raytrace);
        if (this.shattersOnCatalystContact(raytrace.m_82443_())) {
            this.explode();
            return;
        }
        // Approximates a surface normal from the grenade toward the hit location, reversed so that
        // it points back at the grenade.
        Vec3 normal = raytrace.m_82450_().m_82546_(this.m_20182_()).m_82541_().m_82490_(-1.0D);
        this.bounce(normal);
        this.leavePoolAtBounce();
    }

    /**
     * Shatters on contact with a vial target that already carries the owner's poison, as long as the owner has the catalyst etching.
     */
    private boolean shattersOnCatalystContact(Entity hit) {
        // Nothing shatters on the client, with a non-player owner, or when the hit entity is not
        // living.
        if (this.f_19853_.f_46443_ || !(this.m_37282_() instanceof ServerPlayer player) || !(hit instanceof LivingEntity living)) {
            return false;
        }
        // All three conditions must hold: the entity is a valid target, it already carries poison
        // from this player, and the player has a catalyst etching value.
        return isVialTarget(player, living)
                && DamageOverTimeHelper.hasAnyPoisonFrom(living, player)
                && EtchingHelper.getBestEtchingValue(player, EtchingGearAttributes.TOXIC_VIAL_CATALYST).isPresent();
    }

    /**
     * Block hit: the normal is taken straight from the step offsets of the hit face, so the top
     * face gives (0, 1, 0).
     */
    @Override
    protected void m_8060_(BlockHitResult raytrace) {
        super.m_8060_(raytrace);
        Vec3 normal = new Vec3(raytrace.m_82434_().m_122429_(), raytrace.m_82434_().m_122430_(), raytrace.m_82434_().m_122431_());
        this.bounce(normal);
        this.leavePoolAtBounce();
    }

    /**
     * Leaves a lingering poison pool where the grenade bounced, limited in count, spacing and minimum impact speed.
     */
    private void leavePoolAtBounce() {
        // Pools are made only on the server and only while budget remains.
        if (this.f_19853_.f_46443_ || this.poolsLeft <= 0) {
            return;
        }
        // A hit at tick 12 after a pool at tick 9 is skipped (3 < 5), and so is any hit whose
        // speed before impact was under 0.15.
        if (this.f_19797_ - this.lastPoolTick < BOUNCE_POOL_MIN_TICKS_APART || this.prevVelocity.m_82553_() < BOUNCE_POOL_MIN_SPEED) {
            return;
        }
        // Pools need a player owner for targeting and etchings; with no such owner, the budget is
        // not spent.
        if (!(this.m_37282_() instanceof ServerPlayer player)) {
            return;
        }
        this.poolsLeft--;
        this.lastPoolTick = this.f_19797_;

        float poolRadius = Math.max(BOUNCE_POOL_MIN_RADIUS, this.f_19804_.m_135370_(RADIUS) * BOUNCE_POOL_RADIUS_SHARE);
        // Each pool carries 30% of the grenade's poison damage, so 10 becomes 3, and it goes
        // through the same etching pool multiplier as the burst.
        DamageOverTimeHelper.PoisonDamage poolDamage = DamageOverTimeHelper.PoisonDamage.pooled(this.f_19804_.m_135370_(DAMAGE) * BOUNCE_POOL_SHARE_OF_VIAL_POISON,
                this.etchingHitShare.damageOverTimePoolMultiplier(player));
        // The pool sits where the grenade was when the hit handler ran and uses the grenade's
        // poison length.
        ToxicVialPool.spawn(player, this.m_20182_(), poolRadius, poolDamage, this.f_19804_.m_135370_(POISON_TICKS));
    }

    /**
     * Who the vial may harm. Shared by the instant splash and every lingering-pool pulse.
     */
    static boolean isVialTarget(ServerPlayer player, LivingEntity entity) {
        // Excludes the thrower, every player, PetEntity instances, and any entity that
        // IPlayerAttackIgnore says this player's attacks skip.
        return entity != player
                && !(entity instanceof Player)
                && !(entity instanceof PetEntity)
                && !IPlayerAttackIgnore.isIgnoredByPlayerAttack(player, entity);
    }

    /**
     * Reflects the velocity about the normal (v − 2(v·n)n) and then damps it, keeping 60%
     * horizontally and 20% vertically, plus a 0.12 upward kick. For example, falling at -0.5 onto
     * a floor reflects to +0.5, becomes 0.1 after damping, and ends at 0.22.
     */
    private void bounce(Vec3 normal) {
        // Falls back to the current motion when the stored pre-hit velocity is zero.
        Vec3 motion = this.prevVelocity.m_82556_() == 0.0D ? this.m_20184_() : this.prevVelocity;
        double dot = motion.m_82526_(normal);
        Vec3 reflected = motion.m_82546_(normal.m_82490_(2.0D * dot));
        reflected = new Vec3(reflected.f_82479_ * 0.6D, reflected.f_82480_ * 0.2D, reflected.f_82481_ * 0.6D);
        reflected = reflected.m_82520_(0, 0.12D, 0);
        this.m_20256_(reflected);
    }

    /**
     * Burst: without a player owner the grenade is just removed. Otherwise it sends the burst
     * visual, gathers targets, and for each target first detonates existing poison (catalyst
     * only), then applies new poison and levitation; finally it plays sounds and removes itself.
     */
    private void explode() {
        if (!(this.m_37282_() instanceof ServerPlayer player)) {
            this.m_146870_();
            return;
        }
        float radius = this.f_19804_.m_135370_(RADIUS);
        DamageOverTimeHelper.PoisonDamage poisonDamage = DamageOverTimeHelper.PoisonDamage.pooled(this.f_19804_.m_135370_(DAMAGE), this.etchingHitShare.damageOverTimePoolMultiplier(player));
        int poisonTicks = this.f_19804_.m_135370_(POISON_TICKS);
        ModNetwork.sendTrackingAndSelf(new NovaParticleMessage(NovaParticleMessage.Kind.TOXIC_GRENADE, this.m_20182_(), radius), this);
        // Targets are gathered from the bounding box grown by the radius, so corners reach farther
        // than the radius; unlike the pools, there is no circular distance check here.
        List<LivingEntity> targets = this.f_19853_.m_6443_(LivingEntity.class, this.m_142469_().m_82400_(radius), entity -> isVialTarget(player, entity));
        // Levitation length in seconds, taken from the best levitation etching, or 0 when there is
        // none.
        int levitationSeconds = EtchingHelper.getBestEtching(player, EtchingGearAttributes.TOXIC_VIAL_LEVITATION)
                .map(v -> v.getValue())
                .orElse(0);
        // Read once outside the loop rather than per target.
        Optional<Float> catalystShare = EtchingHelper.getBestEtchingValue(player, EtchingGearAttributes.TOXIC_VIAL_CATALYST);
        for (LivingEntity target : targets) {
            // Detonate the poison the target already carries before the new poison lands.
            catalystShare.ifPresent(share -> {
                // The catalyst share sets how much of the target's existing poison from this
                // player is detonated; the pop visual is sent only when something was spent.
                float spent = DamageOverTimeHelper.detonatePoisonsFrom(target, player, share);
                if (spent > 0.0F) {
                    ModNetwork.sendTrackingAndSelf(new NovaParticleMessage(NovaParticleMessage.Kind.CATALYST_POP, target.m_20182_(), target.m_20205_()), target);
                }
            });
            DamageOverTimeHelper.applyPoison(target, player, poisonDamage, poisonTicks, ToxicGrenadeEntity.TOXIC_VIAL_DOT_SPELL_ID, 1);
            if (levitationSeconds > 0) {
                // Level-one levitation with visible particles and no icon, converted at 20 ticks
                // per second, so 3 seconds gives 60 ticks.
                target.m_7292_(new MobEffectInstance(MobEffects.f_19620_, levitationSeconds * 20, 0, false, true, false));
            }
        }
        this.f_19853_.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_12436_, SoundSource.PLAYERS, SHATTER_VOLUME, 1.0F);
        this.f_19853_.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_11983_, SoundSource.PLAYERS, SHATTER_VOLUME * 0.6F, 0.8F);
        // This extra low-pitched sound plays whenever the thrower has a catalyst etching, whether
        // or not any poison was detonated.
        if (catalystShare.isPresent()) {
            this.f_19853_.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_12388_, SoundSource.PLAYERS, SHATTER_VOLUME, 0.6F);
        }
        this.m_146870_();
    }

    /**
     * Uses Forge's entity spawning packet so that clients create this entity.
     */
    @Override
    public Packet<?> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * Saves the four synced parameters; pool budget, spin and etching share are not written.
     */
    @Override
    public void m_7380_(CompoundTag compound) {
        super.m_7380_(compound);
        compound.m_128350_("damage", this.f_19804_.m_135370_(DAMAGE));
        compound.m_128350_("radius", this.f_19804_.m_135370_(RADIUS));
        compound.m_128405_("duration", this.f_19804_.m_135370_(DURATION));
        compound.m_128405_("poisonTicks", this.f_19804_.m_135370_(POISON_TICKS));
    }

    /**
     * Reads the parameters back into synced data; a missing key reads as zero, which turns the
     * fuse off.
     */
    @Override
    public void m_7378_(CompoundTag compound) {
        super.m_7378_(compound);
        this.f_19804_.m_135381_(DAMAGE, compound.m_128457_("damage"));
        this.f_19804_.m_135381_(RADIUS, compound.m_128457_("radius"));
        this.f_19804_.m_135381_(DURATION, compound.m_128451_("duration"));
        this.f_19804_.m_135381_(POISON_TICKS, compound.m_128451_("poisonTicks"));
    }

    /**
     * Left empty, so the inherited behaviour of this hook does not run for the grenade.
     */
    protected void m_20157_() {
    }

    @Override
    public boolean m_6072_() {
        return false;
    }
}
