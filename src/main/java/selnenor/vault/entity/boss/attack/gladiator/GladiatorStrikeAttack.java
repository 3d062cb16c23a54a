/*
 * Runs a short boss ground strike: start records the starting tick and the target, and each tick
 * call uses the ticks elapsed since then to pick a phase. During the first 12 ticks the boss turns
 * toward the target while particles trace a warning line ahead of it that grows longer. On the
 * first tick from 12 to 19, performStrike runs once: it damages and pushes each entity in a slice
 * in front of the boss, then draws a ground crack and spawns fangs along the facing line.
 * hasStruck, hitEntities and primaryTarget are shared by these calls, and both start and stop
 * reset them, so one instance can be reused for repeated attacks.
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

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Ground Axe Strike - Boss channels by swinging axe along the ground toward target.
 * Creates a ground crack and hits enemies in the forward path.
 * 
 * Animation: "strike"
 */
public class GladiatorStrikeAttack implements IMeleeAttack {
    
    /**
     * Limits strike targets to 5 blocks; performStrike also bounds its search box by reach + 1, so
     * both limits apply and the tighter one decides.
     */
    private static final TargetingConditions TARGETING_CONDITIONS = 
        TargetingConditions.m_148352_().m_26883_(5.0);
    
    // Low, fast ground strike
    private static final int WINDUP_TICKS = 12;
    private static final int STRIKE_TICK = 8;
    /**
     * Returned by getDuration; tick does nothing after elapsed 19, so the remaining ticks up to 35
     * run no code here.
     */
    private static final int TOTAL_DURATION = 35;
    
    private final VaultBossBaseEntity boss;
    private final double damageMultiplier;
    private long attackStartTime;
    private boolean hasStruck = false;
    /**
     * UUIDs of entities already damaged in the current attack, so an entity listed twice is hit
     * only once; start and stop clear it.
     */
    private final Set<UUID> hitEntities = new HashSet<>();
    /**
     * Kept so the boss can keep turning toward the target on each windup tick; stop clears it.
     */
    private LivingEntity primaryTarget;
    
    public GladiatorStrikeAttack(VaultBossBaseEntity boss, double damageMultiplier) {
        this.boss = boss;
        this.damageMultiplier = damageMultiplier;
    }
    
    @Override
    public boolean start(LivingEntity target, double distToTarget, double reach) {
        // Allows 2 blocks of slack beyond reach: with reach 3, a target 5 away starts the attack
        // and one 5.1 away is refused, and in that case no state is reset.
        if (target == null || distToTarget > reach + 2) {
            return false;
        }
        
        // Every later tick measures elapsed time from this value, so start must run before the
        // first tick call.
        this.attackStartTime = boss.m_183503_().m_46467_();
        this.hasStruck = false;
        this.hitEntities.clear();
        this.primaryTarget = target;
        
        // Initial sound
        if (boss.m_183503_() instanceof ServerLevel serverLevel) {
            serverLevel.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(),
                SoundEvents.f_12316_, SoundSource.HOSTILE, 1.0F, 0.6F);
        }
        
        return true;
    }
    
    @Override
    public void stop() {
        this.attackStartTime = 0;
        this.hasStruck = false;
        this.hitEntities.clear();
        this.primaryTarget = null;
    }
    
    @Override
    public void tick(double reach) {
        long elapsed = boss.m_183503_().m_46467_() - attackStartTime;
        
        // Track target during windup
        if (primaryTarget != null && !hasStruck) {
            // Turning stops once hasStruck is set, so the facing is frozen at the strike and the
            // crack and fangs line up with the hit direction.
            rotateTowardTarget(primaryTarget);
        }
        
        // Windup covers elapsed 0 to 11; the strike fires only on the first tick call from 12 to
        // 19, hasStruck blocks repeats, and if no call lands in that window the strike never
        // happens.
        if (elapsed < WINDUP_TICKS) {
            tickWindup(elapsed);
        } else if (!hasStruck && elapsed >= WINDUP_TICKS && elapsed < WINDUP_TICKS + 8) {
            performStrike(reach);
            hasStruck = true;
        }
    }
    
    private void tickWindup(long elapsed) {
        if (!(boss.m_183503_() instanceof ServerLevel serverLevel)) return;
        
        // progress runs from 0 at elapsed 0 to 11/12 on the last windup tick, so it never reaches
        // 1 here.
        float progress = (float) elapsed / WINDUP_TICKS;
        
        // Gathering energy around boss
        for (int i = 0; i < 2; i++) {
            double x = boss.m_20185_() + (Math.random() - 0.5) * boss.m_20205_();
            double y = boss.m_20186_() + 1 + Math.random() * boss.m_20206_();
            double z = boss.m_20189_() + (Math.random() - 0.5) * boss.m_20205_();
            
            serverLevel.m_8767_(ParticleTypes.f_123796_, x, y, z, 1, 0, 0.05, 0, 0.01);
        }
        
        // Ground line preview in front of boss
        Vec3 lookVec = boss.m_20154_().m_82542_(1, 0, 1).m_82541_();
        DustParticleOptions redDust = new DustParticleOptions(new Vector3f(1.0F, 0.2F, 0.2F), 1.0F);
        
        // Line extends based on windup progress
        int lineLength = (int)(2 + progress * 5);
        // The length is truncated: elapsed 0 gives 2 markers, elapsed 6 gives (int)4.5 = 4, and
        // elapsed 11 gives (int)6.58 = 6.
        for (int i = 1; i <= lineLength; i++) {
            double x = boss.m_20185_() + lookVec.f_82479_ * i;
            double z = boss.m_20189_() + lookVec.f_82481_ * i;
            
            serverLevel.m_8767_(redDust, x, boss.m_20186_() + 0.1, z, 1, 0.05, 0, 0.05, 0);
            
            // Width of attack
            for (int side = -1; side <= 1; side += 2) {
                // (-z, x) is the facing turned 90 degrees horizontally; side -1 and 1 place one
                // marker 0.3 blocks to each side to show the strike width.
                double perpX = -lookVec.f_82481_ * side * 0.3;
                double perpZ = lookVec.f_82479_ * side * 0.3;
                serverLevel.m_8767_(redDust, x + perpX, boss.m_20186_() + 0.1, z + perpZ, 1, 0, 0, 0, 0);
            }
        }
        
        // Tension building
        if (progress > 0.7) {
            // Reached from elapsed 9 on (9/12 = 0.75), since elapsed 8 gives only 0.667.
            double fx = boss.m_20185_() + lookVec.f_82479_ * 1.5;
            double fz = boss.m_20189_() + lookVec.f_82481_ * 1.5;
            serverLevel.m_8767_(ParticleTypes.f_123797_, fx, boss.m_20186_() + 1.5, fz, 
                3, 0.2, 0.2, 0.2, 0.05);
        }
        
        // Played once on the second windup tick; elapsed 0 already has the sound played in start.
        if (elapsed == 1) {
            serverLevel.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(),
                SoundEvents.f_11668_, SoundSource.HOSTILE, 0.4F, 1.8F);
        }
    }
    
    /**
     * Runs once per attack. It plays two sounds and reads the attribute once, so every target in
     * this swing takes the same base value times damageMultiplier. It then damages and pushes each
     * entity in the slice, and draws the crack and spawns the fangs even when nothing was hit.
     */
    private void performStrike(double reach) {
        if (!(boss.m_183503_() instanceof ServerLevel serverLevel)) return;
        
        // Play hitting sound
        serverLevel.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(),
            SoundEvents.f_12317_, SoundSource.HOSTILE, 1.5F, 0.5F);
        
        serverLevel.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(),
            SoundEvents.f_11708_, SoundSource.HOSTILE, 1.5F, 0.8F);
        
        // Get damage
        double baseDamage = boss.m_21133_(Attributes.f_22281_);
        
        // Use actual weapon range for detection
        List<LivingEntity> targets = boss.m_183503_().m_45971_(
            LivingEntity.class,
            TARGETING_CONDITIONS,
            boss,
            boss.m_142469_().m_82400_(reach + 1)
        );
        
        // Hit targets in the forward path
        for (LivingEntity target : targets) {
            // Entities already hit are skipped, and the rest must lie within about 66 degrees of
            // the facing (cosine 0.4) and not behind the boss; a forward distance of exactly 0
            // still passes.
            if (hitEntities.contains(target.m_142081_())) continue;
            
            // Check if target is in attack slice
            if (!isWithinAttackableSlice(boss, target, 0.4f, 0.0f)) continue;
            
            // Damage
            float damage = (float)(baseDamage * damageMultiplier);
            target.m_6469_(DamageSource.m_19370_(boss), damage);
            
            // Light knockback
            Vec3 knockDir = target.m_20182_().m_82546_(boss.m_20182_()).m_82541_();
            target.m_20334_(
                knockDir.f_82479_ * 1.5,
                0.4,
                knockDir.f_82481_ * 1.5
            );
            target.f_19812_ = true;
            target.f_19864_ = true;
            
            hitEntities.add(target.m_142081_());
        }
        
        // Ground crack effect
        createGroundCrack(serverLevel);
        
        // Bone spikes spawn in a line
        spawnBoneSpikes(serverLevel);
    }
    
    private void createGroundCrack(ServerLevel serverLevel) {
        // Zeroing Y and then normalizing gives a horizontal unit vector along the facing, so the
        // crack stays flat whatever the pitch.
        Vec3 lookVec = boss.m_20154_().m_82542_(1, 0, 1).m_82541_();
        boss.m_142538_();
        
        // Create a visible crack in the ground
        for (int i = 1; i <= 6; i++) {
            // Six steps, one block apart, along the horizontal facing.
            double x = boss.m_20185_() + lookVec.f_82479_ * i;
            double z = boss.m_20189_() + lookVec.f_82481_ * i;
            
            // Find ground level
            BlockPos checkPos = new BlockPos(x, boss.m_20186_() - 1, z);
            for (int dy = 2; dy >= -2; dy--) {
                BlockPos testPos = checkPos.m_142082_(0, dy, 0);
                BlockState state = serverLevel.m_8055_(testPos);
                
                // Particles go on the highest block in the column whose state fails m_60795_ while
                // the block above passes it; break stops at that first match, and a column with no
                // match gets no particles.
                if (!state.m_60795_() && serverLevel.m_8055_(testPos.m_7494_()).m_60795_()) {
                    // Break block particles
                    serverLevel.m_8767_(
                        new BlockParticleOption(
                            ParticleTypes.f_123794_, state),
                        testPos.m_123341_() + 0.5,
                        testPos.m_123342_() + 1,
                        testPos.m_123343_() + 0.5,
                        8, 0.3, 0.1, 0.3, 0.05
                    );
                    break;
                }
            }
            
            // Crack smoke
            for (int side = -1; side <= 1; side += 2) {
                // The offset grows as i * 0.3, so the smoke fans out from 0.3 blocks at step 1 to
                // 1.8 blocks at step 6.
                double perpX = -lookVec.f_82481_ * side * (i * 0.3);
                double perpZ = lookVec.f_82479_ * side * (i * 0.3);
                
                serverLevel.m_8767_(
                    ParticleTypes.f_123797_,
                    x + perpX,
                    boss.m_20186_() + 0.1,
                    z + perpZ,
                    2, 0.1, 0.1, 0.1, 0.05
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
        return Optional.of("strike");
    }
    
    private void spawnBoneSpikes(ServerLevel serverLevel) {
        Vec3 lookVec = boss.m_20154_().m_82542_(1, 0, 1).m_82541_();
        float damage = (float)(boss.m_21133_(Attributes.f_22281_) * damageMultiplier * 0.5);
        
        // Spawn bone spikes in a line starting 2 blocks away
        for (int i = 2; i <= 5; i++) {
            // Centre fangs stand 2, 3, 4 and 5 blocks ahead along the horizontal facing.
            double x = boss.m_20185_() + lookVec.f_82479_ * i;
            double z = boss.m_20189_() + lookVec.f_82481_ * i;
            
            // Get ground position
            Optional<Double> groundY = getGroundPos(new BlockPos(x, boss.m_20186_() + 1, z));
            
            // Centre fangs get delays 0, 2, 4 and 6, so they rise outward in sequence; when no
            // ground is found, that fang and its side fangs are skipped.
            if (groundY.isPresent()) {
                // Create bone spike using EvokerFangs appearance
                // Use increasing delay along the line
                EvokerFangs fang = new EvokerFangs(
                    serverLevel,
                    x,
                    groundY.get(),
                    z,
                    serverLevel.f_46441_.nextFloat() * (float)Math.PI * 2.0F,
                    (i - 2) * 2, // Scaled delay
                    null // no owner
                );
                serverLevel.m_7967_(fang);
                
                // Add some width to the spike pattern
                for (int side = -1; side <= 1; side += 2) {
                    // Only i = 2 and i = 4 pass, adding fangs one block to the left and right with
                    // delays 1 and 5, for at most eight fangs in all.
                    if (i % 2 == 0) { // Every other spike on the sides
                        double perpX = -lookVec.f_82481_ * side;
                        double perpZ = lookVec.f_82479_ * side;
                        
                        Optional<Double> sideY = getGroundPos(
                            new BlockPos(x + perpX, boss.m_20186_() + 1, z + perpZ)
                        );
                        
                        if (sideY.isPresent()) {
                            EvokerFangs sideFang = new EvokerFangs(
                                serverLevel,
                                x + perpX,
                                sideY.get(),
                                z + perpZ,
                                serverLevel.f_46441_.nextFloat() * (float)Math.PI * 2.0F,
                                (i - 2) * 2 + 1, // Slightly offset timing
                                null
                            );
                            serverLevel.m_7967_(sideFang);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Walks down from pos to a spot resting on a block whose top face passes m_60783_ and returns
     * the height to place something at, or empty if none is found by floor(boss Y) - 3. For
     * example, with the boss at Y 64.3 and pos at Y 65, it checks 65, 64, 63, 62 and 61.
     */
    private Optional<Double> getGroundPos(BlockPos pos) {
        // Walk down until a solid top face is found, at most 3 blocks below the boss
        BlockPos checkPos = pos;
        while (checkPos.m_123342_() >= Mth.m_14107_(boss.m_20182_().m_7098_()) - 3) {
            BlockPos belowPos = checkPos.m_7495_();
            BlockState blockState = boss.m_183503_().m_8055_(belowPos);
            
            if (blockState.m_60783_(boss.m_183503_(), belowPos, Direction.UP)) {
                // If the spot fails m_46859_ and has a non-empty collision shape, the height is
                // raised to that shape's top, so a half-height shape at Y 62 yields 62.5;
                // otherwise the spot's own Y is used.
                if (!boss.m_183503_().m_46859_(checkPos)) {
                    BlockState state = boss.m_183503_().m_8055_(checkPos);
                    VoxelShape collisionShape = state.m_60812_(boss.m_183503_(), checkPos);
                    if (!collisionShape.m_83281_()) {
                        return Optional.of(checkPos.m_123342_() + collisionShape.m_83297_(Direction.Axis.Y));
                    }
                }
                return Optional.of((double) checkPos.m_123342_());
            }
            
            checkPos = belowPos;
        }
        
        return Optional.empty();
    }
    
    /**
     * Turns the boss at most 20 degrees per call; from yaw 0 toward 90 it takes five ticks, so the
     * 12-tick windup can cover up to 240 degrees.
     */
    private void rotateTowardTarget(LivingEntity target) {
        double xDiff = target.m_20185_() - boss.m_20185_();
        double zDiff = target.m_20189_() - boss.m_20189_();
        
        // Returns early when the target is almost directly above or below, where no horizontal
        // angle can be formed.
        if (Math.abs(zDiff) <= 1.0E-5F && Math.abs(xDiff) <= 1.0E-5F) {
            return;
        }
        
        // atan2 gives radians measured from +X; the factor converts to degrees, and subtracting 90
        // gives the same yaw convention as isWithinAttackableSlice, where yaw 0 faces +Z.
        float targetAtAngle = (float)(Mth.m_14136_(zDiff, xDiff) * 57.2957763671875) - 90.0F;
        
        // Rotate gradually
        float maxDelta = 20.0f;
        
        float angleDiff = Mth.m_14118_(boss.m_146908_(), targetAtAngle);
        // Clamping the difference to plus or minus 20 degrees keeps the turn gradual.
        float rotateBy = Mth.m_14036_(angleDiff, -maxDelta, maxDelta);
        
        float newYRot = boss.m_146908_() + rotateBy;
        boss.m_146922_(newYRot);
        boss.m_5618_(newYRot);
        boss.m_146867_();

        boss.f_19812_ = true;
    }

    /**
     * Whether the target stands in the slice in front of the boss: the horizontal direction to it
     * is at least minFacingDot along the boss's facing (1 = straight ahead, 0 = to the side), and
     * it is at least minForwardDistance ahead of the boss along that facing.
     */
    private static boolean isWithinAttackableSlice(VaultBossBaseEntity boss, LivingEntity target,
            float minFacingDot, float minForwardDistance) {
        float yawRad = boss.m_146908_() * ((float) Math.PI / 180F);
        double forwardX = -Math.sin(yawRad);
        double forwardZ = Math.cos(yawRad);
        double dx = target.m_20185_() - boss.m_20185_();
        double dz = target.m_20189_() - boss.m_20189_();
        double length = Math.sqrt(dx * dx + dz * dz);
        // A target at the boss's own position counts as inside, which also avoids dividing by
        // zero.
        if (length < 1.0E-4) {
            return true;
        }
        // Dot product with the unit facing. With yaw 0, dx 1 and dz 2, the forward distance is 2
        // and the length is 2.236, so the ratio 0.894 passes 0.4; with dz -2 the ratio is negative
        // and fails.
        double forwardDistance = dx * forwardX + dz * forwardZ;
        return forwardDistance / length >= minFacingDot && forwardDistance >= minForwardDistance;
    }
}
