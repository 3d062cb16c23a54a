/*
 * A timed ground pound. start takes the player from vessel.m_5448_(), and onTick lands the impact
 * once, at elapsed tick 28, then draws an expanding shockwave for ticks 28 through 38.
 * performImpact hits each player near the vessel that fails m_7500_ and m_5833_, for a base of 36
 * scaled by vessel.getScaledDamage, then plays sounds and throws a debris crater. hasImpacted
 * keeps the hit to one per cast, and onFinish sets a 100-tick cooldown that tickCooldown counts
 * down.
 */
package selnenor.vault.entity.boss;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Stomp attack: ground pound that sends out a shockwave.
 * Knocks players upward and deals heavy damage in a radius.
 */
public class VesselStompHandler extends SpecialAttackHandler {
    /**
     * The 55 ticks leave 17 ticks of recovery after the shockwave ends at tick 38.
     */
    private static final int STOMP_DURATION = 55;        // ~2.75 seconds
    private static final int IMPACT_TICK = 28;           // When the stomp hits
    private static final double DAMAGE_RADIUS = 8.0;     // Large AOE radius
    private static final float KNOCKBACK_STRENGTH = 1.2F;
    private static final int COOLDOWN_TICKS = 100;
    /**
     * The onTick check is inclusive, so the ring is drawn for ticksSinceImpact 0 through 10, which
     * is eleven calls.
     */
    private static final int SHOCKWAVE_TICKS = 10;       // Duration of shockwave particles

    private int cooldown;
    private boolean hasImpacted;
    @Nullable private Player target;

    public VesselStompHandler(TheVesselEntity vessel) {
        super(vessel);
    }

    @Override
    public int getDuration() {
        return STOMP_DURATION;
    }

    @Override
    public boolean canTrigger() {
        if (cooldown > 0) return false;
        if (!(vessel.m_5448_() instanceof Player player)) return false;
        return player.m_6084_() && !player.m_7500_() && !player.m_5833_();
    }

    public void tickCooldown() {
        if (cooldown > 0) cooldown--;
    }

    @Override
    public boolean start() {
        if (!canTrigger()) return false;

        target = (Player) vessel.m_5448_();
        hasImpacted = false;

        active = true;
        elapsedTicks = 0;

        onStart();
        return true;
    }

    @Override
    protected void onStart() {
        vessel.setCurrentAttack("stomp");
        vessel.m_21573_().m_26573_();
        vessel.faceTarget(target);

        if (vessel.f_19853_ instanceof ServerLevel) {
            vessel.f_19853_.m_6263_(null, vessel.m_20185_(), vessel.m_20186_(), vessel.m_20189_(),
                SoundEvents.f_12363_, SoundSource.HOSTILE, 1.0F, 0.7F);
        }
    }

    @Override
    protected void onTick() {
        // If this target fails m_6084_ before tick 28, the stomp ends with no impact, even though
        // the hit itself would strike every eligible player in range.
        if (target == null || !target.m_6084_()) {
            finish();
            return;
        }

        // Impact at specified tick
        if (!hasImpacted && elapsedTicks >= IMPACT_TICK) {
            performImpact();
            hasImpacted = true;
        }

        // Shockwave particles expanding over time
        if (hasImpacted && elapsedTicks <= IMPACT_TICK + SHOCKWAVE_TICKS) {
            spawnShockwave(elapsedTicks - IMPACT_TICK);
        }
    }

    private void performImpact() {
        if (!(vessel.f_19853_ instanceof ServerLevel serverLevel)) return;

        Vec3 impactPos = vessel.m_20182_();
        float damage = vessel.getScaledDamage(36.0F);

        // Damage and knockback players in radius (full radius, no inverse square)
        for (Player player : serverLevel.m_6443_(Player.class,
            vessel.m_142469_().m_82377_(DAMAGE_RADIUS, 4.0, DAMAGE_RADIUS),
            p -> !p.m_7500_() && !p.m_5833_())) {

            // Candidates come from m_6443_ with m_82377_(8, 4, 8). This check then drops any
            // player whose squared distance from impactPos exceeds 64.
            double distSq = player.m_20275_(impactPos.f_82479_, impactPos.f_82480_, impactPos.f_82481_);
            
            if (distSq > DAMAGE_RADIUS * DAMAGE_RADIUS) continue;

            // Full damage on ground, 40% if airborne
            float appliedDamage = player.m_20096_() ? damage : damage * 0.4F;

            player.f_19802_ = 0;
            player.m_6469_(DamageSource.m_19370_(vessel), appliedDamage);

            // Apply knockback away from impact
            double dx = player.m_20185_() - impactPos.f_82479_;
            double dz = player.m_20189_() - impactPos.f_82481_;
            // Horizontal distance only. A player within 0.01 of the centre still takes damage but
            // gets no knockback or upward push, because the direction would need a division by
            // that near-zero length.
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist > 0.01) {
                // Passes the negated unit XZ direction. For a player 3 blocks east (dx 3, dz 0),
                // the arguments are -1 and 0.
                player.m_147240_(KNOCKBACK_STRENGTH, -dx / dist, -dz / dist);
                
                // Give upward velocity
                player.m_20256_(player.m_20184_()
                    .m_82520_(0, 0.5, 0));
                player.f_19864_ = true;
            }
        }

        // === Impact effects ===
        BlockState groundBlock = getGroundBlock(serverLevel, impactPos);
        
        // Impact sounds
        serverLevel.m_6263_(null, impactPos.f_82479_, impactPos.f_82480_, impactPos.f_82481_,
            SoundEvents.f_11913_, SoundSource.HOSTILE, 2.0F, 0.5F);
        serverLevel.m_6263_(null, impactPos.f_82479_, impactPos.f_82480_, impactPos.f_82481_,
            SoundEvents.f_11668_, SoundSource.HOSTILE, 1.5F, 0.4F);
        serverLevel.m_6263_(null, impactPos.f_82479_, impactPos.f_82480_, impactPos.f_82481_,
            SoundEvents.f_12442_, SoundSource.HOSTILE, 2.0F, 0.6F);
        
        // Central burst
        serverLevel.m_8767_(ParticleTypes.f_123812_,
            impactPos.f_82479_, impactPos.f_82480_ + 0.1, impactPos.f_82481_,
            1, 0, 0, 0, 0);
        
        // Ground crater with fragmented blocks
        BlockParticleOption blockParticle = new BlockParticleOption(ParticleTypes.f_123794_, groundBlock);
        // 60 fragments start within 2 blocks of the centre at random angles. Each has upward speed
        // 0.3 to 0.9 and outward speed 0.05 to 0.15 along its angle.
        for (int i = 0; i < 60; i++) {
            double angle = vessel.m_21187_().nextDouble() * Math.PI * 2;
            double dist = vessel.m_21187_().nextDouble() * 2.0;
            double px = impactPos.f_82479_ + Math.cos(angle) * dist;
            double pz = impactPos.f_82481_ + Math.sin(angle) * dist;
            double vy = 0.3 + vessel.m_21187_().nextDouble() * 0.6;
            double vx = Math.cos(angle) * (0.05 + vessel.m_21187_().nextDouble() * 0.1);
            double vz = Math.sin(angle) * (0.05 + vessel.m_21187_().nextDouble() * 0.1);
            serverLevel.m_8767_(blockParticle, px, impactPos.f_82480_ + 0.1, pz, 
                1, vx, vy, vz, 0.5);
        }
        
        // Wide low spread
        serverLevel.m_8767_(ParticleTypes.f_123796_,
            impactPos.f_82479_, impactPos.f_82480_ + 0.3, impactPos.f_82481_,
            25, 1.5, 0.2, 1.5, 0.08);
        
        serverLevel.m_8767_(ParticleTypes.f_123777_,
            impactPos.f_82479_, impactPos.f_82480_ + 0.5, impactPos.f_82481_,
            15, 1.0, 0.3, 1.0, 0.03);
        
        serverLevel.m_8767_(ParticleTypes.f_123759_,
            impactPos.f_82479_, impactPos.f_82480_ + 0.2, impactPos.f_82481_,
            20, 1.2, 0.1, 1.2, 0.05);
    }

    private void spawnShockwave(int ticksSinceImpact) {
        if (!(vessel.f_19853_ instanceof ServerLevel serverLevel)) return;

        Vec3 impactPos = vessel.m_20182_();
        // Radius grows 0.8 blocks per tick: 1.5 at tick 0, 5.5 at tick 5, 9.5 at tick 10.
        // particleCount is ten per block of radius, so it runs from 15 to 95.
        double radius = 1.5 + ticksSinceImpact * 0.8; // Expands outward
        int particleCount = (int) (radius * 10); // More particles for larger ring

        // Expanding ring of ground particles
        BlockState groundBlock = getGroundBlock(serverLevel, impactPos);
        BlockParticleOption blockParticle = new BlockParticleOption(ParticleTypes.f_123794_, groundBlock);
        
        for (int i = 0; i < particleCount; i++) {
            // Angles are evenly spaced so the ring closes. particleCount is always at least 15, so
            // the division never hits zero.
            double angle = (2 * Math.PI / particleCount) * i;
            double x = impactPos.f_82479_ + Math.cos(angle) * radius;
            double z = impactPos.f_82481_ + Math.sin(angle) * radius;
            
            // Outward velocity
            double outX = Math.cos(angle) * 0.08;
            double outZ = Math.sin(angle) * 0.08;
            
            serverLevel.m_8767_(blockParticle, x, impactPos.f_82480_ + 0.15, z,
                1, outX, 0.15, outZ, 0.3);
            
            // Extra particles along the ring
            if (i % 3 == 0) {
                serverLevel.m_8767_(ParticleTypes.f_123796_,
                    x, impactPos.f_82480_ + 0.3, z,
                    1, 0.03, 0.05, 0.03, 0.02);
            }
        }
        
        // Debris particles flying upward near the ring
        if (ticksSinceImpact % 2 == 0) {
            // Debris spawns on even ticks only, and the count grows with time: 6 at tick 0, 16 at
            // tick 10. Pieces land 70 to 100 percent of the way out to the ring.
            int debrisCount = 6 + ticksSinceImpact;
            for (int i = 0; i < debrisCount; i++) {
                double angle = vessel.m_21187_().nextDouble() * Math.PI * 2;
                double dist = radius * (0.7 + vessel.m_21187_().nextDouble() * 0.3);
                double x = impactPos.f_82479_ + Math.cos(angle) * dist;
                double z = impactPos.f_82481_ + Math.sin(angle) * dist;
                double vy = 0.1 + vessel.m_21187_().nextDouble() * 0.25;
                serverLevel.m_8767_(blockParticle, x, impactPos.f_82480_ + 0.1, z,
                    1, 0, vy, 0, 0.2);
            }
        }
        
        // Inner particles
        if (ticksSinceImpact <= 3) {
            serverLevel.m_8767_(ParticleTypes.f_123777_,
                impactPos.f_82479_, impactPos.f_82480_ + 0.2, impactPos.f_82481_,
                8, radius * 0.3, 0.1, radius * 0.3, 0.01);
        }
        
        // Rumble sounds
        if (ticksSinceImpact == 0 || ticksSinceImpact == 3 || ticksSinceImpact == 6) {
            // Three rumbles, each quieter and higher than the last: volume 1.5, 1.2 and 0.9, and
            // pitch 0.5, 0.65 and 0.8 at ticks 0, 3 and 6.
            serverLevel.m_6263_(null, impactPos.f_82479_, impactPos.f_82480_, impactPos.f_82481_,
                SoundEvents.f_12442_, SoundSource.HOSTILE, 1.5F - ticksSinceImpact * 0.1F, 0.5F + ticksSinceImpact * 0.05F);
        }
    }

    /**
     * Samples the block half a block below pos, then one further down if that state is m_60795_.
     * If both are, it falls back to Blocks.f_50069_.m_49966_(), so BlockParticleOption always gets
     * a block.
     */
    private BlockState getGroundBlock(ServerLevel level, Vec3 pos) {
        BlockPos groundPos = new BlockPos(
            pos.f_82479_, pos.f_82480_ - 0.5, pos.f_82481_);
        BlockState state = level.m_8055_(groundPos);
        if (state.m_60795_()) {
            groundPos = groundPos.m_7495_();
            state = level.m_8055_(groundPos);
        }
        return state.m_60795_() ? Blocks.f_50069_.m_49966_() : state;
    }

    @Override
    protected void onFinish() {
        // Only this method starts the cooldown. onReset clears hasImpacted and target but leaves
        // cooldown alone.
        cooldown = COOLDOWN_TICKS;
        target = null;
    }

    @Override
    protected void onReset() {
        hasImpacted = false;
        target = null;
    }
}
