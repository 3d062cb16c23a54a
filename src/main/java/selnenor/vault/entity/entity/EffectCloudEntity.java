/*
 * Runs an area effect cloud with three modes picked by its fields: a gear cloud when gearKind is
 * set, an expanding trap when trapRadius is positive, and otherwise a plain potion cloud. On the
 * server, the tick first ends the cloud once waitTicks plus durationTicks have passed and then
 * does nothing during the wait. After that it grows a trap's radius and hands off either to the
 * gear kind or to applyEffects. Look, total lifetime and radius are kept in synced entity data, so
 * the client-side particle code can draw the cloud through the EffectCloudVisual methods. Changes
 * to the wait or the duration must go through updateLifetime, so that the synced lifetime stays
 * equal to their sum.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.client.particles.ClassicAbilityParticles;
import selnenor.vault.client.particles.EffectCloudParticles;
import selnenor.vault.gear.cloud.GearCloudKind;
import selnenor.vault.init.ModEntities;
import selnenor.vault.init.ModParticles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The mod's effect cloud. Besides the plain potion cloud (its effects applied to the living
 * entities inside every 5 ticks, each entity at most once a second, optionally sparing its owner or
 * all players), it serves as an expanding chest trap (it waits, then grows to its radius) and as a
 * gear cloud: a cloud of a GearCloudKind that applies the kind's effect once a second for its
 * owner, until its time runs out or a newer cloud of the same kind retires it.
 */
public class EffectCloudEntity extends AreaEffectCloud implements EffectCloudVisual {

    /**
     * Synced look byte. A gear cloud takes it from its kind; otherwise addEffect recomputes it
     * from the effect list.
     */
    private static final EntityDataAccessor<Byte> LOOK = SynchedEntityData.m_135353_(EffectCloudEntity.class, EntityDataSerializers.f_135027_);
    /**
     * Synced total of wait plus duration. Only the server writes it, in updateLifetime, and the
     * client reads it through lifetimeTicks.
     */
    private static final EntityDataAccessor<Integer> LIFETIME = SynchedEntityData.m_135353_(EffectCloudEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.m_135353_(EffectCloudEntity.class, EntityDataSerializers.f_135029_);

    private static final int REAPPLICATION_DELAY = 20;
    private static final float GEAR_CLOUD_HEIGHT = 2.5F;
    private static final float TRAP_START_RADIUS = 0.5F;

    private final List<MobEffectInstance> cloudEffects = new ArrayList<>();
    /**
     * Maps each recently affected entity to the age at which it may be affected again. With
     * REAPPLICATION_DELAY 20 and scans every 5 ticks, an entity hit at age 40 is next eligible in
     * the scan at age 60.
     */
    private final Map<LivingEntity, Integer> reapplyAt = new HashMap<>();
    @Nullable
    private ParticleOptions particleData;
    private float radiusOnUse;
    private boolean affectsOwner = true;
    private boolean affectsPlayers = true;
    private int waitTicks;
    private int durationTicks = 600;
    /**
     * A value of zero or below means the cloud is not a trap, so the growth step in the tick is
     * skipped.
     */
    private float trapRadius = -1.0F;
    private int spreadTicks;
    @Nullable
    private GearCloudKind gearKind;
    private float gearHitDamage;
    private float gearUnetchedHitDamage;
    /**
     * Set once and never cleared, so a retired cloud fails isLiveGearCloud for the rest of its
     * fade.
     */
    private boolean retired;
    private boolean spawnRingShown;

    public EffectCloudEntity(EntityType<? extends EffectCloudEntity> type, Level level) {
        super(type, level);
    }

    public EffectCloudEntity(Level level, double x, double y, double z) {
        this(ModEntities.EFFECT_CLOUD, level);
        this.m_6034_(x, y, z);
    }

    /** A gear cloud of the kind, owned by the player, at pos. */
    public static EffectCloudEntity gearCloud(ServerLevel level, ServerPlayer owner, GearCloudKind kind, Vec3 pos, float radius,
                                              int durationTicks, float hitDamage, float unetchedHitDamage) {
        EffectCloudEntity cloud = new EffectCloudEntity(level, pos.f_82479_, pos.f_82480_, pos.f_82481_);
        cloud.gearKind = kind;
        cloud.gearHitDamage = hitDamage;
        cloud.gearUnetchedHitDamage = unetchedHitDamage;
        cloud.setOwner(owner);
        cloud.setRadius(radius);
        // The wait is zero so the gear cloud works from its first tick, and the duration set next
        // makes updateLifetime record the final sum.
        cloud.setWaitTicks(0);
        cloud.setDuration(durationTicks);
        cloud.setColor(kind.getTooltipColor());
        cloud.setParticleData(ModParticles.CLOUD_EFFECT.get());
        // The look comes from the kind, and addEffect leaves it alone while gearKind is set.
        cloud.f_19804_.m_135381_(LOOK, kind.getLook().toByte());
        return cloud;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(LOOK, EffectCloudLook.PLAIN.toByte());
        this.f_19804_.m_135372_(LIFETIME, 0);
        this.f_19804_.m_135372_(RADIUS, 3.0F);
    }

    // ---- Setup ----------------------------------------------------------------

    public void addEffect(MobEffectInstance effect) {
        this.cloudEffects.add(effect);
        if (this.gearKind == null) {
            this.f_19804_.m_135381_(LOOK, EffectCloudLook.of(this.cloudEffects).toByte());
        }
    }

    public void setRadius(float radius) {
        // The radius goes to the base class first, and RADIUS then stores the value the base class
        // reports back, so the synced copy matches what the base class kept.
        this.m_19712_(radius);
        this.f_19804_.m_135381_(RADIUS, this.m_19743_());
    }

    public float getRadius() {
        return this.f_19804_.m_135370_(RADIUS);
    }

    /** Added to the radius each time the cloud affects an entity; at under 0.5 the cloud ends. */
    public void setRadiusOnUse(float radiusOnUse) {
        this.radiusOnUse = radiusOnUse;
    }

    public void setDuration(int durationTicks) {
        this.durationTicks = durationTicks;
        this.updateLifetime();
    }

    public void setWaitTicks(int waitTicks) {
        this.waitTicks = waitTicks;
        this.updateLifetime();
    }

    public void setColor(int color) {
        this.m_19714_(color);
    }

    public int getColor() {
        return this.m_19744_();
    }

    public void setParticleData(ParticleOptions particleData) {
        this.particleData = particleData;
    }

    public ParticleOptions getParticleData() {
        return this.particleData == null ? ModParticles.CLOUD_EFFECT.get() : this.particleData;
    }

    /** Small clouds (trails) are drawn as a wisp at their centre instead of over their area. */
    public boolean shouldIgnoreRadius() {
        return this.getRadius() < 1.0F;
    }

    public void setOwner(@Nullable LivingEntity owner) {
        this.m_19718_(owner);
    }

    @Nullable
    public LivingEntity getOwner() {
        return this.m_19749_();
    }

    public void setAffectsOwner(boolean affectsOwner) {
        this.affectsOwner = affectsOwner;
    }

    public void setAffectsPlayers(boolean affectsPlayers) {
        this.affectsPlayers = affectsPlayers;
    }

    /**
     * A trap: the cloud waits windupTicks at a small radius, then spreads to the full radius over
     * spreadTicks.
     */
    public void configureExpandingTrap(float radius, int windupTicks, int spreadTicks) {
        this.trapRadius = radius;
        // Clamped to at least 1 so the per-tick step never divides by zero. For example, radius
        // 4.5 with spreadTicks 0 gives a step of 4.0, and the cloud jumps from 0.5 to 4.5 in one
        // tick.
        this.spreadTicks = Math.max(1, spreadTicks);
        this.setRadius(TRAP_START_RADIUS);
        this.setWaitTicks(windupTicks);
    }

    // ---- Gear clouds ------------------------------------------------------------

    /** A gear cloud that has not been retired and is not removed. */
    public boolean isLiveGearCloud() {
        return this.gearKind != null && !this.retired && !this.m_146910_();
    }

    /** A live gear cloud past its wait, so its effect applies. */
    public boolean isWorkingGearCloud() {
        return this.isLiveGearCloud() && !this.isWaitingToStart();
    }

    /** Stops the gear cloud working and lets it fade out. */
    public void retireGearCloud() {
        if (this.retired) {
            return;
        }
        this.retired = true;
        // Worked example: with wait 10, duration 200 and age 50, remaining is 160. If that exceeds
        // FADE_OUT_TICKS, duration becomes 40 + FADE_OUT_TICKS, which makes the cloud end
        // FADE_OUT_TICKS ticks from now. A cloud already closer to its end keeps its own time.
        int remaining = this.waitTicks + this.durationTicks - this.f_19797_;
        if (remaining > FADE_OUT_TICKS) {
            this.durationTicks = this.f_19797_ - this.waitTicks + FADE_OUT_TICKS;
            this.updateLifetime();
        }
    }

    public boolean isInsideGearCloud(LivingEntity entity) {
        double dx = entity.m_20185_() - this.m_20185_();
        double dz = entity.m_20189_() - this.m_20189_();
        double dy = entity.m_20186_() - this.m_20186_();
        float radius = this.getRadius();
        // The shape is a cylinder reaching from 1 below to 2.5 above the origin, and its edge
        // counts as inside. At radius 5, an entity 3 blocks off on x and 4 on z is inside, since
        // 25 <= 25.
        return dx * dx + dz * dz <= radius * radius && dy >= -1.0D && dy <= GEAR_CLOUD_HEIGHT;
    }

    public List<LivingEntity> getLivingEntitiesInsideGearCloud() {
        float radius = this.getRadius();
        // The box bounds the cylinder, and the exact test in the filter drops entities standing in
        // the box's corners.
        AABB box = new AABB(this.m_20185_() - radius, this.m_20186_() - 1.0D, this.m_20189_() - radius,
                this.m_20185_() + radius, this.m_20186_() + GEAR_CLOUD_HEIGHT, this.m_20189_() + radius);
        return this.f_19853_.m_6443_(LivingEntity.class, box, entity -> entity.m_6084_() && this.isInsideGearCloud(entity));
    }

    public float getGearCloudHitDamage() {
        return this.gearHitDamage;
    }

    public float getGearCloudUnetchedHitDamage() {
        return this.gearUnetchedHitDamage;
    }

    // ---- Ticking ---------------------------------------------------------------

    @Override
    public void m_8119_() {
        // Only the base entity tick runs, not the inherited cloud tick, so all cloud behaviour
        // here is this class's own.
        this.m_6075_();
        // On the client the cloud only draws particles; expiry and effects run only on the server.
        if (this.f_19853_.f_46443_) {
            if (ClassicAbilityParticles.isClassic()) {
                ClassicAbilityParticles.tickEffectCloud(this);
            } else {
                EffectCloudParticles.tick(this);
            }
            return;
        }
        // Removal is based on age: wait 20 and duration 600 end the cloud at age 620.
        if (this.f_19797_ >= this.waitTicks + this.durationTicks) {
            this.m_146870_();
            return;
        }
        if (this.isWaitingToStart()) {
            return;
        }
        // The radius grows by an even step each tick once the wait is over. For radius 4.5 over 20
        // ticks the step is 0.2, and the min stops any overshoot.
        if (this.trapRadius > 0.0F && this.getRadius() < this.trapRadius) {
            float step = (this.trapRadius - TRAP_START_RADIUS) / this.spreadTicks;
            this.setRadius(Math.min(this.trapRadius, this.getRadius() + step));
        }
        if (this.gearKind != null) {
            // The kind's effect fires whenever the ticks since the wait ended are a multiple of
            // 20, so a wait of 7 gives ages 7, 27, 47 and so on. It fires only while the cloud is
            // not retired and its owner is a server player.
            if (this.isWorkingGearCloud() && (this.f_19797_ - this.waitTicks) % 20 == 0 && this.getOwner() instanceof ServerPlayer owner) {
                this.gearKind.applyEverySecond(this, owner);
            }
            // Gear clouds return here, so cloudEffects and applyEffects never act for them.
            return;
        }
        if (this.f_19797_ % 5 == 0) {
            this.applyEffects();
        }
    }

    private void applyEffects() {
        // Expired cooldowns are cleared before the scan, so an entity due again at this age can be
        // hit in this same pass. This happens even when there are no effects.
        this.reapplyAt.entrySet().removeIf(entry -> this.f_19797_ >= entry.getValue());
        if (this.cloudEffects.isEmpty()) {
            return;
        }
        float radius = this.getRadius();
        LivingEntity owner = this.getOwner();
        // Only the box limits height; the check below trims it to a circle on x and z using the
        // radius read before the loop.
        AABB box = this.m_142469_().m_82400_(radius);
        for (LivingEntity living : this.f_19853_.m_45976_(LivingEntity.class, box)) {
            if (this.reapplyAt.containsKey(living) || !living.m_5801_()) {
                continue;
            }
            if ((!this.affectsOwner && living == owner) || (!this.affectsPlayers && living instanceof Player)) {
                continue;
            }
            double dx = living.m_20185_() - this.m_20185_();
            double dz = living.m_20189_() - this.m_20189_();
            if (dx * dx + dz * dz > radius * radius) {
                continue;
            }
            // The cooldown is recorded before the effects are applied.
            this.reapplyAt.put(living, this.f_19797_ + REAPPLICATION_DELAY);
            for (MobEffectInstance effect : this.cloudEffects) {
                // Instant effects act once, at a fixed 0.5 factor, with this cloud as direct
                // source and the owner as indirect source. Lasting effects are given as a fresh
                // copy to each target.
                if (effect.m_19544_().m_8093_()) {
                    effect.m_19544_().m_19461_(this, owner, living, effect.m_19564_(), 0.5D);
                } else {
                    living.m_147207_(new MobEffectInstance(effect), this);
                }
            }
            // Worked example: with radius 3 and radiusOnUse -0.5, the sixth entity affected brings
            // the radius to 0.0 and ends the cloud. The range check keeps the old radius until the
            // next scan.
            if (this.radiusOnUse != 0.0F) {
                this.setRadius(this.getRadius() + this.radiusOnUse);
                if (this.getRadius() < 0.5F) {
                    // The return stops the scan, so no later entity in the list is affected.
                    this.m_146870_();
                    return;
                }
            }
        }
    }

    private void updateLifetime() {
        // Only the server writes the lifetime; the client receives it through entity data sync.
        if (!this.f_19853_.f_46443_) {
            this.f_19804_.m_135381_(LIFETIME, this.waitTicks + this.durationTicks);
        }
    }

    // ---- EffectCloudVisual -----------------------------------------------------

    @Override
    public Vec3 cloudPosition() {
        return this.m_20182_();
    }

    @Override
    public float cloudRadius() {
        return this.getRadius();
    }

    @Override
    public int cloudColor() {
        return this.getColor();
    }

    @Override
    public boolean isWaitingToStart() {
        return this.f_19797_ < this.waitTicks;
    }

    @Override
    public int lifetimeTicks() {
        return this.f_19804_.m_135370_(LIFETIME);
    }

    @Override
    public int ageTicks() {
        return this.f_19797_;
    }

    @Override
    public EffectCloudLook getLook() {
        return EffectCloudLook.fromByte(this.f_19804_.m_135370_(LOOK));
    }

    @Override
    public boolean claimSpawnRing() {
        // The first call on this entity object returns true and every later call returns false.
        if (this.spawnRingShown) {
            return false;
        }
        this.spawnRingShown = true;
        return true;
    }
}
