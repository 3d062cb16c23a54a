/*
 * Reimplements an AreaEffectCloud's tick for a boss cloud and publishes two synced values for
 * client visuals. LOOK is recomputed from f_19685_ whenever an effect is added. LIFETIME is the
 * sum m_146790_() + m_19748_(), rewritten on the non-client side from m_19734_, m_19740_ and the
 * f_19687_ update. On the client m_8119_ only hands the entity to one of two particle tickers,
 * which read it through the EffectCloudVisual methods. On the server it removes the cloud when its
 * lifetime ends, resizes it, and every 5 ticks applies its effects to living entities inside the
 * radius, recording each one in f_19686_ to throttle reapplication.
 */
package selnenor.vault.entity.boss;

import com.google.common.collect.Lists;

import selnenor.vault.client.particles.ClassicAbilityParticles;
import selnenor.vault.client.particles.EffectCloudParticles;
import selnenor.vault.entity.entity.EffectCloudLook;
import selnenor.vault.entity.entity.EffectCloudVisual;
import selnenor.vault.init.ModEntities;

import java.util.List;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

public class AreaOfEffectBossEntity extends AreaEffectCloud implements EffectCloudVisual {
    private static final EntityDataAccessor<Byte> LOOK = SynchedEntityData.m_135353_(AreaOfEffectBossEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Integer> LIFETIME =
            SynchedEntityData.m_135353_(AreaOfEffectBossEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Ticks an entity stays in f_19686_ after a hit. Because the apply pass runs every 5 ticks,
     * the entity is next eligible on the first pass at least 20 ticks later.
     */
    private static final int reapplicationDelay = 20;
    /**
     * A plain field rather than synced data, so each instance on each side hands out the ring
     * once.
     */
    private boolean spawnRingShown;

    protected AreaOfEffectBossEntity(Level level, double x, double y, double z) {
        this(ModEntities.AREA_OF_EFFECT_BOSS, level);
        m_6034_(x, y, z);
    }

    public AreaOfEffectBossEntity(EntityType<? extends AreaEffectCloud> entityType, Level level) {
        super(entityType, level);
    }

    protected void m_8097_() {
        super.m_8097_();
        this.m_20088_().m_135372_(LOOK, EffectCloudLook.PLAIN.toByte());
        this.m_20088_().m_135372_(LIFETIME, 0);
    }

    public void m_19734_(int duration) {
        super.m_19734_(duration);
        this.updateLifetime();
    }

    public void m_19740_(int waitTime) {
        super.m_19740_(waitTime);
        this.updateLifetime();
    }

    private void updateLifetime() {
        // The f_46443_ check means only the non-client branch writes LIFETIME; clients read the
        // synced value through lifetimeTicks().
        if (!this.f_19853_.f_46443_) {
            this.m_20088_().m_135381_(LIFETIME, this.m_146790_() + this.m_19748_());
        }
    }

    public int lifetimeTicks() {
        return this.m_20088_().m_135370_(LIFETIME);
    }

    public int ageTicks() {
        return this.f_19797_;
    }

    public void m_19716_(MobEffectInstance effectInstance) {
        super.m_19716_(effectInstance);
        // LOOK is derived from the whole f_19685_ list after the new effect is added, so the look
        // follows every extra effect and not just the newest one.
        this.m_20088_().m_135381_(LOOK, EffectCloudLook.of(this.f_19685_).toByte());
    }

    private void tickClientParticles() {
        if (ClassicAbilityParticles.isClassic()) {
            ClassicAbilityParticles.tickBossCloud(this);
        } else {
            EffectCloudParticles.tick(this);
        }
    }

    @Override
    public Vec3 cloudPosition() {
        return this.m_20182_();
    }

    @Override
    public float cloudRadius() {
        return this.m_19743_();
    }

    @Override
    public int cloudColor() {
        return this.m_19744_();
    }

    @Override
    public EffectCloudLook getLook() {
        return EffectCloudLook.fromByte(this.m_20088_().m_135370_(LOOK));
    }

    @Override
    public boolean isWaitingToStart() {
        return this.m_19747_();
    }

    @Override
    public boolean claimSpawnRing() {
        // Returns true only to the first caller per instance; every later call gets false.
        if (this.spawnRingShown) return false;
        this.spawnRingShown = true;
        return true;
    }

    public void m_8119_() {
        // Calls super.m_6075_() instead of super.m_8119_(), so the parent's m_8119_ body does not
        // run and the cloud logic below replaces it.
        super.m_6075_();
        boolean flag = this.m_19747_();
        float f = this.m_19743_();
        if (this.f_19853_.f_46443_) {
            // The lambda is only invoked on Dist.CLIENT, so the particle classes are only reached
            // there.
            DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT,
                    () -> this::tickClientParticles
            );
        } else {


            // Example: with m_146790_() at 10 and m_19748_() at 600, the cloud is removed on the
            // call where f_19797_ reaches 610, which matches the synced LIFETIME.
            if (this.f_19797_ >= this.m_146790_() + this.m_19748_()) {
                this.m_146870_();
                return;
            }

            // flag1 is true during the first m_146790_() ticks. m_19730_ is only called when flag1
            // differs from the current m_19747_() value, and no effects apply while flag1 is true.
            boolean flag1 = this.f_19797_ < this.m_146790_();
            if (flag != flag1) {
                this.m_19730_(flag1);
            }

            if (!flag1) {
                // m_146788_() changes the radius on each such tick; a radius under 0.5 removes the
                // cloud.
                if (this.m_146788_() != 0.0F) {
                    f += this.m_146788_();
                    if (f < 0.5F) {
                        this.m_146870_();
                        return;
                    }

                    this.m_19712_(f);
                }

                if (this.f_19797_ % 5 == 0) {
                    // Drops entries whose stored tick has been reached, so those entities can be
                    // hit again.
                    this.f_19686_.entrySet().removeIf(entry -> this.f_19797_ >= entry.getValue());
                    List<MobEffectInstance> list = Lists.newArrayList();

                    for (MobEffectInstance mobeffectinstance1 : this.m_146791_().m_43488_()) {
                        // Effects from m_146791_() are copied with a quarter of their duration
                        // through integer division, so 200 ticks become 50. The f_19685_ entries
                        // are then appended unchanged.
                        list.add(
                                new MobEffectInstance(
                                        mobeffectinstance1.m_19544_(),
                                        mobeffectinstance1.m_19557_() / 4,
                                        mobeffectinstance1.m_19564_(),
                                        mobeffectinstance1.m_19571_(),
                                        mobeffectinstance1.m_19572_()
                                )
                        );
                    }

                    list.addAll(this.f_19685_);
                    if (list.isEmpty()) {
                        // With nothing to apply, the throttle map is emptied and no entity is
                        // checked.
                        this.f_19686_.clear();
                    } else {
                        List<LivingEntity> entitiesInBox = this.f_19853_.m_45976_(LivingEntity.class, this.m_142469_());
                        if (!entitiesInBox.isEmpty()) {
                            for (LivingEntity candidate : entitiesInBox) {
                                if (!this.f_19686_.containsKey(candidate) && candidate.m_5801_()) {
                                    double d0 = candidate.m_20185_() - this.m_20185_();
                                    double d1 = candidate.m_20189_() - this.m_20189_();
                                    double d2 = d0 * d0 + d1 * d1;
                                    // Only horizontal distance is compared against the radius;
                                    // height is bounded by the m_142469_() box. With f at 3, an
                                    // offset of (2, 2) gives 8 ≤ 9 and is hit, while (3, 1) gives
                                    // 10 and is not.
                                    if (d2 <= f * f) {
                                        this.f_19686_.put(candidate, this.f_19797_ + reapplicationDelay);

                                        for (MobEffectInstance mobeffectinstance : list) {
                                            // For effects where m_8093_ is true, m_19461_ is
                                            // called with 0.5 as its last argument. The others get
                                            // a fresh MobEffectInstance copy per entity, so no
                                            // instance from list is handed to an entity directly.
                                            if (mobeffectinstance.m_19544_().m_8093_()) {
                                                mobeffectinstance.m_19544_()
                                                        .m_19461_(this, this.m_19749_(), candidate, mobeffectinstance.m_19564_(), 0.5);
                                            } else {
                                                candidate.m_147207_(new MobEffectInstance(mobeffectinstance), this);
                                            }
                                        }

                                        // Each hit changes the radius by m_146787_(). Because f is
                                        // updated in place, later candidates in the same pass are
                                        // tested against the new radius.
                                        if (this.m_146787_() != 0.0F) {
                                            f += this.m_146787_();
                                            if (f < 0.5F) {
                                                this.m_146870_();
                                                return;
                                            }

                                            this.m_19712_(f);
                                        }

                                        if (this.m_146789_() != 0) {
                                            // Each hit also adds m_146789_() to f_19687_. LIFETIME
                                            // is then resynced, and the cloud is removed once
                                            // m_19748_() is zero or less.
                                            this.f_19687_ = this.f_19687_ + this.m_146789_();
                                            this.updateLifetime();
                                            if (this.m_19748_() <= 0) {
                                                this.m_146870_();
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }
    }
}
