/*
 * A three-phase boss melee move driven by the ticks elapsed since start. First comes a 15-tick
 * windup that drags nearby living entities toward the boss under a growing red warning ring. Then
 * a 40-tick spin repeatedly damages and flings everything inside an expanding radius, and a
 * 10-tick particle finish closes it. start only succeeds when something is in range; it records
 * the start time that tick measures phases from and clears the per-attack UUID sets, which stop
 * also clears.
 */
package selnenor.vault.entity.boss.attack.gladiator;

import com.mojang.math.Vector3f;

import selnenor.vault.entity.boss.VaultBossBaseEntity;
import selnenor.vault.entity.boss.attack.IMeleeAttack;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.phys.Vec3;

public class SpinAttack implements IMeleeAttack {
    /**
     * One filter is reused for the start check, the windup pull and the spin damage search; each
     * call pairs it with its own box size.
     */
    private static final TargetingConditions TARGETING_CONDITIONS = TargetingConditions.m_148352_()
            .m_26883_(6.0);

    private static final int WINDUP_TICKS = 15;
    private static final int SPIN_TICKS = 40;
    /**
     * 15 + 40 + 10 = 65 ticks reported by getDuration; the last 10 are the finish phase, during
     * which tickFinish runs each tick.
     */
    private static final int TOTAL_DURATION = WINDUP_TICKS + SPIN_TICKS + 10;

    private final VaultBossBaseEntity boss;
    private final double damageMultiplier;
    private long attackStartTime;
    /**
     * UUIDs struck during the current spin window; cleared every third spin tick, so an entity
     * that stays in range is struck again, but not on every tick.
     */
    private final Set<UUID> hitEntities = new HashSet<>();
    /**
     * UUIDs of entities pulled during windup; emptied on start and on stop.
     */
    private final Set<UUID> pulledEntities = new HashSet<>();

    public SpinAttack(VaultBossBaseEntity boss, double damageMultiplier) {
        this.boss = boss;
        this.damageMultiplier = damageMultiplier;
    }

    /**
     * Succeeds only if the shared filter finds at least one living entity near the boss; target,
     * distance and reach are not consulted. On success it stamps the start time and empties both
     * UUID sets so the previous attack leaves no immunity. It also plays the opening sound on the
     * server side and calls m_6842_(true), which stop undoes.
     */
    public boolean start(LivingEntity target, double distToTarget, double reach) {
        List<LivingEntity> nearby = this.boss
                .m_183503_()
                .m_45971_(LivingEntity.class, TARGETING_CONDITIONS, this.boss, this.boss.m_142469_().m_82400_(8.0));

        if (nearby.isEmpty()) {
            return false;
        } else {
            this.attackStartTime = this.boss.m_183503_().m_46467_();
            this.hitEntities.clear();
            this.pulledEntities.clear();
            if (this.boss.m_183503_() instanceof ServerLevel serverLevel) {
                serverLevel.m_6263_(
                        null,
                        this.boss.m_20185_(),
                        this.boss.m_20186_(),
                        this.boss.m_20189_(),
                        SoundEvents.f_12423_,
                        SoundSource.HOSTILE,
                        1.5F,
                        0.7F
                );
            }

            this.boss.m_6842_(true);
            return true;
        }
    }

    public void stop() {
        this.attackStartTime = 0L;
        this.hitEntities.clear();
        this.pulledEntities.clear();
        this.boss.m_6842_(false);
    }

    /**
     * Picks the phase from ticks since start: elapsed 0-14 is windup, 15-54 is spin (passed on as
     * 0-39), and 55 and above is finish. Example: start at 1000 and now 1020 gives elapsed 20, so
     * tickSpin(5) runs.
     */
    public void tick(double reach) {
        long elapsed = this.boss.m_183503_().m_46467_() - this.attackStartTime;
        if (elapsed < WINDUP_TICKS) {
            this.tickWindup(elapsed);
        } else if (elapsed < WINDUP_TICKS + SPIN_TICKS) {
            this.tickSpin(elapsed - WINDUP_TICKS);
        } else {
            this.tickFinish();
        }
    }

    /**
     * Pulls every entity found in the wider 10 box toward the boss and draws a warning ring whose
     * starting radius of 4 matches the spin's first damage radius.
     */
    private void tickWindup(long elapsed) {
        List<LivingEntity> entities = this.boss
                .m_183503_()
                .m_45971_(LivingEntity.class, TARGETING_CONDITIONS, this.boss, this.boss.m_142469_().m_82400_(10.0));

        // Grows linearly across the windup: elapsed 0 gives 0.15, and elapsed 14 gives 0.15 +
        // 14/15 * 0.2 ≈ 0.337.
        float pullStrength = 0.15F + (float) elapsed / WINDUP_TICKS * 0.2F;

        for (LivingEntity entity : entities) {
            if (!this.pulledEntities.contains(entity.m_142081_())) {
                this.pulledEntities.add(entity.m_142081_());
            }

            // Normalized direction from the entity toward the boss, so pullStrength alone sets how
            // much speed is added.
            Vec3 pullDir = this.boss.m_20182_()
                    .m_82546_(entity.m_20182_())
                    .m_82541_();

            double distance = this.boss.m_20270_(entity);
            // Entities within 2 of the boss are not pulled; farther ones get the horizontal pull
            // plus a small 0.02 lift added onto their current motion every tick.
            if (distance > 2.0) {
                entity.m_20256_(entity.m_20184_()
                        .m_82520_(pullDir.f_82479_ * pullStrength, 0.02, pullDir.f_82481_ * pullStrength));
                entity.f_19812_ = true;
                entity.f_19864_ = true;
            }
        }

        if (this.boss.m_183503_() instanceof ServerLevel serverLevel) {
            // progress runs from 0 to 14/15, so the ring grows from radius 4 to about 5.87 and
            // from 24 to 35 points ((int)(0.933 * 12) = 11).
            float progress = (float) elapsed / WINDUP_TICKS;
            double indicatorRadius = 4.0F + progress * 2.0F;

            DustParticleOptions redDust = new DustParticleOptions(new Vector3f(0.9F, 0.1F, 0.1F), 1.2F);
            int ringPoints = 24 + (int) (progress * 12.0F);
            for (int i = 0; i < ringPoints; i++) {
                double angle = (double) i / ringPoints * Math.PI * 2.0;
                double x = this.boss.m_20185_() + Math.cos(angle) * indicatorRadius;
                double z = this.boss.m_20189_() + Math.sin(angle) * indicatorRadius;
                serverLevel.m_8767_(redDust, x, this.boss.m_20186_() + 0.1, z, 1, 0.0, 0.0, 0.0, 0.0);
            }

            for (int i = 0; i < 8; i++) {
                // Eight markers 45° apart, rotated 15° per unit of the boss's f_19797_, while
                // their radius grows from 3 to 5.8 over the windup.
                double angle = (this.boss.f_19797_ * 15 + i * 45) * Math.PI / 180.0;
                double radius = 3.0 + elapsed * 0.2;
                double x = this.boss.m_20185_() + Math.cos(angle) * radius;
                double z = this.boss.m_20189_() + Math.sin(angle) * radius;
                serverLevel.m_8767_(ParticleTypes.f_123796_, x, this.boss.m_20186_() + 0.1, z, 1, 0.0, 0.1, 0.0, 0.02);
            }

            for (int i = 0; i < 3; i++) {
                double angle = Math.random() * Math.PI * 2.0;
                double radius = Math.random() * 5.0;
                serverLevel.m_8767_(
                        ParticleTypes.f_123762_,
                        this.boss.m_20185_() + Math.cos(angle) * radius,
                        this.boss.m_20186_() + 0.5,
                        this.boss.m_20189_() + Math.sin(angle) * radius,
                        1,
                        0.0,
                        0.05,
                        0.0,
                        0.01
                );
            }

            // The sound plays at elapsed 0, 4, 8 and 12, getting louder and higher as progress
            // rises (pitch 0.5 up to about 1.25).
            if (elapsed % 4L == 0L) {
                float pitch = 0.5F + progress * 0.8F;
                serverLevel.m_6263_(
                        null,
                        this.boss.m_20185_(),
                        this.boss.m_20186_(),
                        this.boss.m_20189_(),
                        SoundEvents.f_11712_,
                        SoundSource.HOSTILE,
                        0.6F + progress * 0.6F,
                        pitch
                );
            }
        }
    }

    /**
     * Each spin tick searches a box one wider than the current damage radius, then filters the
     * results by actual distance.
     */
    private void tickSpin(long spinElapsed) {
        float spinProgress = (float) spinElapsed / SPIN_TICKS;
        // Expands from 4 at spin tick 0 to 4 + 39/40 * 2 = 5.95 at spin tick 39.
        double damageRadius = 4.0F + spinProgress * 2.0F;

        List<LivingEntity> entities = this.boss
                .m_183503_()
                .m_45971_(LivingEntity.class, TARGETING_CONDITIONS, this.boss, this.boss.m_142469_().m_82400_(damageRadius + 1.0));

        double baseDamage = this.boss.m_21133_(Attributes.f_22281_);
        // Example: an attack attribute of 10 and a multiplier of 1.5 give 10 * 1.5 * 0.4 = 6 per
        // hit.
        float damage = (float) (baseDamage * this.damageMultiplier * 0.4F);

        for (LivingEntity entity : entities) {
            double dist = this.boss.m_20270_(entity);
            // The distance check drops entities in the box corners, and the UUID set blocks repeat
            // hits within one window.
            if (dist <= damageRadius && !this.hitEntities.contains(entity.m_142081_())) {
                entity.m_6469_(DamageSource.m_19370_(this.boss), damage);

                // Knockback points away from the boss and grows with spin progress: horizontal
                // from 0.8 up to about 1.97, vertical from 0.3 up to about 0.5. These components
                // are passed in directly rather than added to the entity's current motion as in
                // the windup.
                Vec3 knockDir = entity.m_20182_().m_82546_(this.boss.m_20182_()).m_82541_();
                double knockStrength = 0.8 + spinProgress * 1.2;
                entity.m_20334_(knockDir.f_82479_ * knockStrength, 0.3 + spinProgress * 0.2, knockDir.f_82481_ * knockStrength);
                entity.f_19812_ = true;
                entity.f_19864_ = true;

                this.hitEntities.add(entity.m_142081_());
            }
        }

        // Clearing runs after the hit loop, so an entity staying in range is hit at spin ticks 0
        // and 1, then at 4, 7, 10 and so on up to 37. After the first pair, that is one hit every
        // three ticks.
        if (spinElapsed % 3L == 0L) {
            this.hitEntities.clear();
        }

        if (this.boss.m_183503_() instanceof ServerLevel serverLevel) {
            int particleCount = 16;
            for (int i = 0; i < particleCount; i++) {
                // 16 points 22.5° apart on the damage edge, turning 20° per spin tick.
                double angle = (spinElapsed * 20L + i * (360.0 / particleCount)) * Math.PI / 180.0;
                double x = this.boss.m_20185_() + Math.cos(angle) * damageRadius;
                double z = this.boss.m_20189_() + Math.sin(angle) * damageRadius;
                serverLevel.m_8767_(ParticleTypes.f_123797_, x, this.boss.m_20186_() + 1.0, z, 1, 0.0, 0.0, 0.0, 0.1);

                if (i % 2 == 0) {
                    serverLevel.m_8767_(ParticleTypes.f_123796_, x, this.boss.m_20186_() + 0.5, z, 1, 0.0, 0.1, 0.0, 0.05);
                }
            }

            // On every fifth spin tick, four bursts of two particles appear 1.5 from the boss at
            // random angles and heights.
            if (spinElapsed % 5L == 0L) {
                for (int i = 0; i < 4; i++) {
                    double boneAngle = Math.random() * Math.PI * 2.0;
                    serverLevel.m_8767_(
                            ParticleTypes.f_123755_,
                            this.boss.m_20185_() + Math.cos(boneAngle) * 1.5,
                            this.boss.m_20186_() + 1.0 + Math.random(),
                            this.boss.m_20189_() + Math.sin(boneAngle) * 1.5,
                            2,
                            0.3,
                            0.3,
                            0.3,
                            0.05
                    );
                }
            }
        }

        // Plays on spin ticks 0, 10, 20 and 30, with pitch randomized between 0.7 and 1.0 from the
        // boss's own random source.
        if (spinElapsed % 10L == 0L && this.boss.m_183503_() instanceof ServerLevel serverLevel) {
            serverLevel.m_6263_(
                    null,
                    this.boss.m_20185_(),
                    this.boss.m_20186_(),
                    this.boss.m_20189_(),
                    SoundEvents.f_12317_,
                    SoundSource.HOSTILE,
                    1.0F,
                    0.7F + this.boss.m_21187_().nextFloat() * 0.3F
            );
        }
    }

    /**
     * Only spawns particles: 32 at random angles, 1 to 6 from the boss and up to 2 high, on each
     * tick of the last 10. It ends nothing itself; stop does the reset.
     */
    private void tickFinish() {
        if (this.boss.m_183503_() instanceof ServerLevel serverLevel) {
            for (int i = 0; i < 32; i++) {
                double angle = Math.random() * Math.PI * 2.0;
                double radius = 1.0 + Math.random() * 5.0;
                serverLevel.m_8767_(
                        ParticleTypes.f_123759_,
                        this.boss.m_20185_() + Math.cos(angle) * radius,
                        this.boss.m_20186_() + Math.random() * 2.0,
                        this.boss.m_20189_() + Math.sin(angle) * radius,
                        1,
                        0.0,
                        0.1,
                        0.0,
                        0.05
                );
            }
        }
    }

    @Override
    public int getDuration() {
        return TOTAL_DURATION;
    }

    @Override
    public Optional<String> getAttackMove() {
        return Optional.of("spin");
    }
}
