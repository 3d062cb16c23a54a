/*
 * Moves a boss through a scripted leap, hover, slam and recovery over a fixed 53-tick window,
 * measuring progress from the level's game time. start records the start time and both positions
 * and sets the gravity flag. Each tick call then picks a phase from the elapsed ticks: 0–19 leap,
 * 20–29 hang, 30–37 slam, 38 onward recovery. The phases share targetPosition, which the hang
 * phase keeps refreshing, and the landing impact fires once, guarded by hasLanded. stop clears the
 * shared state again.
 */
package selnenor.vault.entity.boss.attack.gladiator;

import com.mojang.math.Vector3f;

import selnenor.vault.entity.EarthSurgeEntity;
import selnenor.vault.entity.boss.VaultBossBaseEntity;
import selnenor.vault.entity.boss.attack.IMeleeAttack;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class AirStrikeAttack implements IMeleeAttack {

    /**
     * Shockwave candidates must satisfy these conditions, which include a range of 10; the search
     * box and the 6-block distance check in performLandingImpact narrow it further.
     */
    private static final TargetingConditions TARGETING_CONDITIONS = TargetingConditions.m_148352_().m_26883_(10.0);

    // Animation timing constants in ticks
    private static final int LEAP_TICKS = 20;       // leap up into air
    private static final int HANG_TICKS = 10;       // hang with targeting
    private static final int SLAM_TICKS = 8;        // slam down
    private static final int RECOVERY_TICKS = 15;   // landing recovery
    private static final int TOTAL_DURATION = LEAP_TICKS + HANG_TICKS + SLAM_TICKS + RECOVERY_TICKS; // 53 ticks

    private final VaultBossBaseEntity boss;
    private final double damageMultiplier;
    /**
     * Game time at start; tick subtracts it from the current game time, so start must run before
     * the first tick.
     */
    private long attackStartTime;

    // State variables
    private Vec3 targetPosition;
    /**
     * Fixed anchor for the leap arc; the slam phase ignores it and works from the boss's live
     * position instead.
     */
    private Vec3 startPosition;
    private boolean hasLanded = false;
    /**
     * UUIDs already damaged by the shockwave, so one entity is never hit twice in one attack;
     * start and stop both clear it.
     */
    private final Set<UUID> hitEntities = new HashSet<>();

    public AirStrikeAttack(VaultBossBaseEntity boss, double damageMultiplier) {
        this.boss = boss;
        this.damageMultiplier = damageMultiplier;
    }

    @Override
    public boolean start(LivingEntity target, double distToTarget, double reach) {
        // A null target leaves every field untouched and reports that the attack did not begin.
        if (target == null) {
            return false;
        }

        // Track when attack actually started
        this.attackStartTime = boss.m_183503_().m_46467_();

        // Store positions
        this.startPosition = boss.m_20182_();
        this.targetPosition = target.m_20182_();

        // Reset state
        this.hasLanded = false;
        this.hitEntities.clear();

        // Disable gravity during air phase
        boss.m_20242_(true);

        // Sound on leap start
        if (boss.m_183503_() instanceof ServerLevel serverLevel) {
            serverLevel.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(),
                    SoundEvents.f_12423_, SoundSource.HOSTILE, 1.5F, 0.6F);
        }

        return true;
    }

    @Override
    public void stop() {
        // Clearing the gravity flag here restores normal falling even if stop interrupts the leap
        // or hang phase.
        attackStartTime = 0;
        boss.m_20242_(false);
        hasLanded = false;
        hitEntities.clear();
    }

    @Override
    public void tick(double reach) {
        long elapsed = boss.m_183503_().m_46467_() - attackStartTime;

        // Each later branch passes a phase-local count, e.g. elapsed 33 reaches tickSlam as 3.
        if (elapsed < LEAP_TICKS) {
            // Phase 1: Leap into air
            tickLeap(elapsed);
        } else if (elapsed < LEAP_TICKS + HANG_TICKS) {
            // Phase 2: Hang, update targeting
            tickHang(elapsed - LEAP_TICKS);
        } else if (elapsed < LEAP_TICKS + HANG_TICKS + SLAM_TICKS) {
            // Phase 3: Slam down
            tickSlam(elapsed - LEAP_TICKS - HANG_TICKS);
        } else {
            // Phase 4: Landing recovery
            tickRecovery();
        }
    }

    private void tickLeap(long elapsed) {
        // Leap up to height of ~8 blocks with forward momentum
        float progress = (float) elapsed / LEAP_TICKS;
        // Worked example: elapsed 10 gives progress 0.5 and smoothProgress 0.875. Y is then start
        // plus 8·sin(0.875·π/2), about 7.85 higher, and X/Z are 43.75% of the way to the target.
        float smoothProgress = (float) (1.0 - Math.pow(1.0f - progress, 3)); // Ease out cubic

        // Calculate position along arc
        double targetX = startPosition.f_82479_ + (targetPosition.f_82479_ - startPosition.f_82479_) * 0.5;
        double targetZ = startPosition.f_82481_ + (targetPosition.f_82481_ - startPosition.f_82481_) * 0.5;
        double peakHeight = 8.0;

        double currentX = startPosition.f_82479_ + (targetX - startPosition.f_82479_) * smoothProgress;
        // The arc is recomputed from startPosition every tick, so it cannot drift. Height rises
        // towards 8 as smoothProgress approaches 1, and only half the
        // horizontal distance to the target is covered here.
        double currentY = startPosition.f_82480_ + peakHeight * Math.sin(smoothProgress * Math.PI / 2.0);
        double currentZ = startPosition.f_82481_ + (targetZ - startPosition.f_82481_) * smoothProgress;

        boss.m_6034_(currentX, currentY, currentZ);
        // Velocity is zeroed every tick so motion comes only from the explicit positioning, not
        // from leftover momentum.
        boss.m_20256_(Vec3.f_82478_);

        // Particles during leap
        if (boss.m_183503_() instanceof ServerLevel serverLevel) {
            for (int i = 0; i < 4; i++) {
                serverLevel.m_8767_(ParticleTypes.f_123796_,
                        boss.m_20185_() + (Math.random() - 0.5) * 1.5,
                        boss.m_20186_(),
                        boss.m_20189_() + (Math.random() - 0.5) * 1.5,
                        1, 0.0, -0.1, 0.0, 0.02);
            }
        }
    }

    private void tickHang(long elapsed) {
        // Hang in position and update targeting
        LivingEntity target = boss.m_5448_();
        if (target != null) {
            // Without a current target the last stored position is kept, so the slam still has a
            // destination.
            targetPosition = target.m_20182_();
        }

        // Slight bob effect
        float wobble = (float) Math.sin(elapsed * 0.5) * 0.1f;
        // The wobble is added to the current Y rather than to a fixed base, so offsets accumulate
        // across the ten hang ticks.
        boss.m_6034_(boss.m_20185_(), boss.m_20186_() + wobble, boss.m_20189_());
        boss.m_20256_(Vec3.f_82478_);

        // Spawn targeting indicator particles below
        if (boss.m_183503_() instanceof ServerLevel serverLevel) {
            // Rotating target circle
            for (int i = 0; i < 6; i++) {
                // Six points spaced 60° apart, with the whole ring turning 30° per tick.
                double angle = (elapsed * 30 + i * 60) * Math.PI / 180.0;
                double radius = 1.5;
                serverLevel.m_8767_(ParticleTypes.f_123762_,
                        boss.m_20185_() + Math.cos(angle) * radius,
                        boss.m_20186_() - 0.5,
                        boss.m_20189_() + Math.sin(angle) * radius,
                        1, 0.0, 0.0, 0.0, 0.01);
            }

            // === RED TARGETING MARKER ===
            // Shrinking circle marker that tracks the target
            DustParticleOptions redDust = new DustParticleOptions(
                new com.mojang.math.Vector3f(1.0f, 0.15f, 0.15f), 1.5f
            );

            // Animated shrinking ring - starts large, shrinks to target marker
            float ringProgress = (float) elapsed / HANG_TICKS; // 0 to 1
            // elapsed runs 0–9 here, so the radius goes from 2.5 down to 1.6 on the final hang
            // tick.
            double markerRadius = 2.5 - (ringProgress * 1.0); // Shrinks from 2.5 to 1.5

            // Outer ring - thin circle
            int crosshairPoints = 16;
            for (int i = 0; i < crosshairPoints; i++) {
                double angle = (double) i / crosshairPoints * Math.PI * 2.0;
                double px = targetPosition.f_82479_ + Math.cos(angle) * markerRadius;
                double pz = targetPosition.f_82481_ + Math.sin(angle) * markerRadius;

                serverLevel.m_8767_(redDust, px, targetPosition.f_82480_ + 0.1, pz, 1, 0.0, 0.0, 0.0, 0.0);
            }

            // Inner crosshair pattern
            for (int arm = 0; arm < 4; arm++) {
                double armAngle = arm * Math.PI / 2.0; // 0, 90, 180, 270 degrees

                for (int j = 0; j < 3; j++) {
                    // Each arm places dots at 0.3, 0.7 and 1.1 blocks from the target centre.
                    double dist = 0.3 + j * 0.4;
                    double px = targetPosition.f_82479_ + Math.cos(armAngle) * dist;
                    double pz = targetPosition.f_82481_ + Math.sin(armAngle) * dist;

                    serverLevel.m_8767_(redDust, px, targetPosition.f_82480_ + 0.1, pz, 1, 0.0, 0.0, 0.0, 0.0);
                }
            }

            // Periodic warning beep
            if (elapsed % 3 == 0) {
                // Lower pitch as the marker shrinks
                float pitch = 1.5F - (ringProgress * 0.8F);
                // Fires at elapsed 0, 3, 6 and 9, with pitches 1.5, 1.26, 1.02 and 0.78.
                serverLevel.m_6263_(null, targetPosition.f_82479_, targetPosition.f_82480_, targetPosition.f_82481_,
                        SoundEvents.f_12210_, SoundSource.HOSTILE, 0.5F, pitch);
            }

            // Periodic tension sound during hang
            if (elapsed % 5 == 0) {
                // Plays at elapsed 0 and 5 only.
                serverLevel.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(),
                        SoundEvents.f_11712_, SoundSource.HOSTILE, 0.8F, 0.5F);
            }
        }
    }

    private void tickSlam(long elapsed) {
        // Slam down towards target position
        float progress = (float) elapsed / SLAM_TICKS;
        float smoothProgress = (float) Math.pow(progress, 2); // Ease in quadratic for gravity effect

        // Interpolate from current position to target
        double slamTargetY = targetPosition.f_82480_;
        // Each tick moves progress² of the remaining gap from wherever the boss is now. After the
        // eight slam ticks about 3.7% of the original gap remains, so the boss lands near, not
        // exactly on, targetPosition.
        double currentX = boss.m_20185_() + (targetPosition.f_82479_ - boss.m_20185_()) * smoothProgress;
        double currentY = boss.m_20186_() + (slamTargetY - boss.m_20186_()) * smoothProgress;
        double currentZ = boss.m_20189_() + (targetPosition.f_82481_ - boss.m_20189_()) * smoothProgress;

        boss.m_6034_(currentX, currentY, currentZ);
        boss.m_20256_(Vec3.f_82478_);

        // Downward particles during fall
        if (boss.m_183503_() instanceof ServerLevel serverLevel) {
            for (int i = 0; i < 8; i++) {
                serverLevel.m_8767_(ParticleTypes.f_123777_,
                        boss.m_20185_() + (Math.random() - 0.5),
                        boss.m_20186_() + Math.random() * 2.0,
                        boss.m_20189_() + (Math.random() - 0.5),
                        1, 0.0, 0.1, 0.0, 0.05);
            }
        }

        // Landing impact on the last slam tick
        if (!hasLanded && elapsed >= SLAM_TICKS - 1) {
            // Runs on slam tick 7 after that tick's movement; hasLanded stops repeats if ticks
            // continue inside this phase.
            performLandingImpact();
            hasLanded = true;
            boss.m_20242_(false); // Restore gravity on landing
        }
    }

    private void performLandingImpact() {
        // On a non-server level nothing happens: no sounds, surge, damage or particles.
        if (!(boss.m_183503_() instanceof ServerLevel serverLevel)) {
            return;
        }

        // Landing sounds
        serverLevel.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(),
                SoundEvents.f_11913_, SoundSource.HOSTILE, 2.0F, 0.5F);
        serverLevel.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(),
                SoundEvents.f_11708_, SoundSource.HOSTILE, 2.0F, 0.6F);

        // Trigger earth surge wave
        float attackDamage = (float) boss.m_21133_(Attributes.f_22281_);
        // Example: attack damage 10 and multiplier 1.5 give the surge 4.5 and 15 as its two damage
        // values.
        EarthSurgeEntity earthSurge = new EarthSurgeEntity(
            boss.m_183503_(),
            boss.m_142081_(),
            2,
            10,
            attackDamage * (float) damageMultiplier * 0.3f,
            attackDamage * (float) damageMultiplier,
            1.08f
        );
        earthSurge.m_146884_(boss.m_20182_());
        boss.m_183503_().m_7967_(earthSurge);

        // Shockwave - damage all nearby entities
        List<LivingEntity> entities = boss.m_183503_().m_45971_(
                LivingEntity.class, TARGETING_CONDITIONS, boss, boss.m_142469_().m_82400_(5.0));

        for (LivingEntity entity : entities) {
            if (!hitEntities.contains(entity.m_142081_())) {
                double distance = boss.m_20270_(entity);
                if (distance > 6.0) {
                    continue;
                }
                // Damage falls off linearly to zero at 6 blocks. With attack damage 10 and
                // multiplier 1.5, an entity 3 blocks away takes 7.5.
                float damage = (float) (attackDamage * damageMultiplier * (1.0 - distance / 6.0));

                entity.m_6469_(DamageSource.m_19370_(boss), damage);

                // Strong knockback away from impact
                Vec3 knockDir = entity.m_20182_().m_82546_(boss.m_20182_()).m_82541_();
                // At 3 blocks the horizontal push is 1.0 and the upward speed is 0.8; at 6 blocks
                // it is 0 and 0.6.
                double knockStrength = 2.0 * (1.0 - distance / 6.0);
                entity.m_20334_(
                        knockDir.f_82479_ * knockStrength,
                        0.6 + (1.0 - distance / 6.0) * 0.4, // Upward launch based on distance
                        knockDir.f_82481_ * knockStrength
                );
                entity.f_19812_ = true;
                entity.f_19864_ = true;

                hitEntities.add(entity.m_142081_());
            }
        }

        // Crater particles - multiple expanding rings
        for (int ring = 0; ring < 3; ring++) {
            // Three rings with 16, 24 and 32 points at radii 1.0, 2.5 and 4.0. Each point emits
            // one flat particle and two debris particles.
            int particleCount = 16 + ring * 8;
            double radius = 1.0 + ring * 1.5;

            for (int i = 0; i < particleCount; i++) {
                double angle = (double) i / particleCount * Math.PI * 2.0;
                double x = boss.m_20185_() + Math.cos(angle) * radius;
                double z = boss.m_20189_() + Math.sin(angle) * radius;

                serverLevel.m_8767_(ParticleTypes.f_123813_,
                        x, boss.m_20186_() + 0.2, z,
                        1, 0.0, 0.0, 0.0, 0.0);

                // Debris particles flying up
                serverLevel.m_8767_(ParticleTypes.f_123796_,
                        x, boss.m_20186_() + 0.5, z,
                        2, 0.2, 0.2, 0.2, 0.1);
            }
        }

        // Block particles from crater
        BlockPos bossPos = boss.m_142538_();
        Blocks.f_50069_.m_49966_();
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                // The disc test keeps 29 of the 49 offsets. Each sampled block is one below the
                // boss's block position, and air blocks produce no particles.
                if (dx * dx + dz * dz <= 9) {
                    BlockPos checkPos = bossPos.m_142082_(dx, -1, dz);
                    BlockState state = serverLevel.m_8055_(checkPos);
                    if (!state.m_60795_()) {
                        // Particles take the texture of the sampled block state but are placed at
                        // the boss's own block height.
                        serverLevel.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state),
                                bossPos.m_123341_() + dx + 0.5,
                                bossPos.m_123342_() + 0.5,
                                bossPos.m_123343_() + dz + 0.5,
                                5, 0.3, 0.3, 0.3, 0.1);
                    }
                }
            }
        }
    }

    private void tickRecovery() {
        // Brief recovery on ground with gravity restored
        boss.m_20242_(false);
    }

    @Override
    public int getDuration() {
        // Tick-based length matching the four phases; a caller using this to end the attack sees
        // recovery cover ticks 38–52.
        return TOTAL_DURATION;
    }

    @Override
    public Optional<String> getAttackMove() {
        // Fixed identifier for this move, independent of target or state.
        return Optional.of("air_strike");
    }
}
