/*
 * Runs a long two-phase boss attack: start pushes the boss away from its target, and each tick
 * call reads the ticks elapsed since start to choose a phase. Ticks 0 to 143 play only charge-up
 * particles and sounds that scale with progress. Ticks 144 to 179 play rain effects every tick
 * and, every fourth tick, drop a wave of FallingSkullEntity instances above randomly chosen nearby
 * players. start and stop reset attackStartTime and skullRainStarted, so the instance can be
 * reused.
 */
package selnenor.vault.entity.boss.attack.gladiator;

import com.mojang.math.Vector3f;

import selnenor.vault.entity.boss.VaultBossBaseEntity;
import selnenor.vault.entity.boss.attack.IMeleeAttack;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Skull Storm - Boss blasts backwards and spawns skulls that rain from the sky.
 * Features a backward pulse that propels the boss away from the target,
 * then a skull rain attack over nearby players.
 * 
 * Animation: "skull_throw"
 * Duration: 180 ticks total (144 charge + 36 skull rain)
 */
public class SkullThrowAttack implements IMeleeAttack {

    /**
     * 20-block range, matching the 20-block box inflation used in both player searches.
     */
    private static final TargetingConditions TARGETING_CONDITIONS = 
        TargetingConditions.m_148352_().m_26883_(20.0);
    
    // Timings - 180 ticks total
    private static final int SKULL_THROW_TICK = 144; // 80% through
    /**
     * With a wave every 4 ticks over 36 ticks, waves fire at rain ticks 0, 4, ..., 32: nine waves
     * and at most 27 skulls.
     */
    private static final int SKULL_RAIN_DURATION = 36; // 36 ticks for skull rain
    private static final int SKULL_SPAWN_INTERVAL = 4; // Spawn skulls every 4 ticks
    private static final int SKULLS_PER_WAVE = 3;
    private static final float SKULL_SPAWN_RADIUS = 8f;
    private static final float SKULL_SPAWN_HEIGHT = 15f;
    private static final int TOTAL_DURATION = 180;
    
    private final VaultBossBaseEntity boss;
    private final double damageMultiplier;
    private long attackStartTime;
    /**
     * Lets the summoning sound play only on the first rain tick; start and stop reset it.
     */
    private boolean skullRainStarted = false;
    
    public SkullThrowAttack(VaultBossBaseEntity boss, double damageMultiplier) {
        this.boss = boss;
        this.damageMultiplier = damageMultiplier;
    }
    
    /**
     * Accepts any non-null target whatever its distance. It records the start tick, then pushes
     * the boss by 0.6 times the x and z of the normalized target-to-boss vector plus 0.25 upward,
     * so a height difference shrinks the horizontal push.
     */
    @Override
    public boolean start(LivingEntity target, double distToTarget, double reach) {
        if (target == null) {
            return false;
        }
        
        this.attackStartTime = boss.m_183503_().m_46467_();
        this.skullRainStarted = false;
        
        // Get direction away from target
        Vec3 awayFromTarget = boss.m_20182_().m_82546_(target.m_20182_()).m_82541_();
        
        // Apply backward storm push
        boss.m_20334_(
            awayFromTarget.f_82479_ * 0.6,
            0.25,  // Light upward push
            awayFromTarget.f_82481_ * 0.6
        );
        boss.f_19812_ = true;
        boss.f_19864_ = true;
        
        // Charging sound - ominous buildup
        if (boss.m_183503_() instanceof ServerLevel serverLevel) {
            serverLevel.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(),
                SoundEvents.f_12554_, SoundSource.HOSTILE, 1.5F, 0.6F);
        }
        
        return true;
    }
    
    @Override
    public void stop() {
        this.attackStartTime = 0;
        this.skullRainStarted = false;
    }
    
    @Override
    public void tick(double reach) {
        long elapsed = boss.m_183503_().m_46467_() - attackStartTime;
        
        // From elapsed 180 on, tick does nothing.
        if (elapsed < SKULL_THROW_TICK) {
            // Charging up - storm building with charge effects
            tickChargeUp(elapsed);
        } else if (elapsed < TOTAL_DURATION) {
            // Skull storm rain
            tickSkullRain(elapsed);
        }
    }
    
    private void tickChargeUp(long elapsed) {
        if (!(boss.m_183503_() instanceof ServerLevel serverLevel)) return;
        
        // Energy buildup
        float progress = (float)elapsed / SKULL_THROW_TICK;
        
        // Swirling vortex around boss
        if (elapsed % 10 == 0) {
            // Calculate angle for vortex effect
            int particleCount = (int)(4 + progress * 12);
            // Bursts occur every 10 ticks with (int)(4 + progress * 12) particles: 4 at tick 0, 9
            // at tick 70 and 15 at tick 140.
            for (int i = 0; i < particleCount; i++) {
                // Particles are spaced evenly around the ring, and the ring advances 15 degrees
                // per elapsed tick, which is 150 degrees between bursts.
                double angle = (elapsed * 15 + i * (360.0 / particleCount)) * Math.PI / 180.0;
                // The radius shrinks from 2.0 at tick 0 to about 1.42 at tick 140.
                double radius = 2.0 * (1.0 - progress * 0.3); // Vortex tightens during charge
                double height = 2.5 + Math.sin(elapsed * 0.2) * 0.5;
                
                double x = boss.m_20185_() + Math.cos(angle) * radius;
                double z = boss.m_20189_() + Math.sin(angle) * radius;
                
                serverLevel.m_8767_(ParticleTypes.f_123759_,
                    x, boss.m_20186_() + height, z,
                    1, 0, 0.05, 0, 0.02);
            }
        }
        
        // Particles rise from the ground around the boss
        if (elapsed > 100 && elapsed % 5 == 0) {
            // Begins at tick 105, the first multiple of 5 above 100, with two particles each 4 to
            // 7 blocks from the boss.
            for (int i = 0; i < 2; i++) {
                double spawnRadius = 4 + Math.random() * 3;
                double spawnAngle = Math.random() * Math.PI * 2;
                double x = boss.m_20185_() + Math.cos(spawnAngle) * spawnRadius;
                double z = boss.m_20189_() + Math.sin(spawnAngle) * spawnRadius;
                
                serverLevel.m_8767_(ParticleTypes.f_123762_,
                    x, boss.m_20186_() + 0.2, z,
                    1, 0, 0.15, 0, 0.08);
            }
        }
        
        // Ominous charging sounds with increasing pitch
        if (elapsed % 20 == 0 && elapsed > 60) {
            // Plays at ticks 80, 100, 120 and 140, with pitch 0.6 + 0.4 * progress: about 0.82 at
            // tick 80 and 0.99 at tick 140.
            serverLevel.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(),
                SoundEvents.f_11712_, SoundSource.HOSTILE, 1.0F, 0.6F + progress * 0.4F);
        }
    }
    
    private void tickSkullRain(long elapsed) {
        if (!(boss.m_183503_() instanceof ServerLevel serverLevel)) return;
        
        // 0 on the first rain tick and up to 35 on the last.
        long rainElapsed = elapsed - SKULL_THROW_TICK;
        
        // Initial storm activation
        if (!skullRainStarted) {
            skullRainStarted = true;
            
            // Summoning sound
            serverLevel.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(),
                SoundEvents.f_12382_, SoundSource.HOSTILE, 2.0F, 0.5F);
        }
        
        // Spawn wave of skulls
        if (rainElapsed % (long)SKULL_SPAWN_INTERVAL == 0) {
            // Waves spawn only when rainElapsed is a multiple of 4, so a tick call that is skipped
            // loses its wave.
            spawnSkullWave(serverLevel);
        }
        
        // Shadows on the ground around targeted players
        DustParticleOptions shadowDust = new DustParticleOptions(
            new Vector3f(0.2F, 0.2F, 0.2F), 1.5F);
        
        for (Player player : serverLevel.m_45971_(Player.class, TARGETING_CONDITIONS, boss, 
                boss.m_142469_().m_82400_(20.0))) {
            
            // Players for which m_5833_ or m_7500_ returns true get no shadow ring.
            if (player.m_5833_() || player.m_7500_()) continue;
            
            // Draw shadow circles around the player
            int shadowPoints = 8;
            // Eight points 45 degrees apart on a 2-block circle at each player's feet, drawn again
            // on every rain tick.
            for (int i = 0; i < shadowPoints; i++) {
                double angle = (double)i / shadowPoints * Math.PI * 2;
                double shadowRadius = 2.0;
                
                serverLevel.m_8767_(shadowDust,
                    player.m_20185_() + Math.cos(angle) * shadowRadius,
                    player.m_20186_() + 0.05,
                    player.m_20189_() + Math.sin(angle) * shadowRadius,
                    1, 0.3, 0, 0.3, 0);
            }
        }
        
        // Spawn falling particles in surrounding area
        for (int i = 0; i < 5; i++) {
            // Five particles per tick at random spots within 8 blocks horizontally and 12 to 15
            // blocks above the boss.
            double angle = Math.random() * Math.PI * 2;
            double radius = Math.random() * SKULL_SPAWN_RADIUS;
            
            serverLevel.m_8767_(ParticleTypes.f_123762_,
                boss.m_20185_() + Math.cos(angle) * radius,
                boss.m_20186_() + SKULL_SPAWN_HEIGHT - Math.random() * 3,
                boss.m_20189_() + Math.sin(angle) * radius,
                1, 0, -0.2, 0, 0.05);
        }
    }
    
    private void spawnSkullWave(ServerLevel serverLevel) {
        // Players are searched again for each wave, so players who enter range during the rain are
        // included.
        List<Player> targets = serverLevel.m_45971_(Player.class, TARGETING_CONDITIONS, boss, 
            boss.m_142469_().m_82400_(20.0));
        
        // With no players in range, no skulls spawn and no wave sound plays.
        if (targets.isEmpty()) return;
        
        // Calculate skull damage
        float damage = (float)(boss.m_21133_(Attributes.f_22281_) * damageMultiplier);
        
        // Spawn skulls targeting random players
        for (int i = 0; i < SKULLS_PER_WAVE; i++) {
            // Picks with replacement, so one player can receive all three skulls of a wave; each
            // skull carries the base attribute value times damageMultiplier.
            Player target = targets.get(boss.m_21187_().nextInt(targets.size()));
            
            // Add random offset to target position
            double offsetX = (boss.m_21187_().nextDouble() - 0.5) * 4.0;
            double offsetZ = (boss.m_21187_().nextDouble() - 0.5) * 4.0;
            
            Vec3 spawnPos = target.m_20182_().m_82520_(offsetX, SKULL_SPAWN_HEIGHT, offsetZ);
            
            FallingSkullEntity skull = new FallingSkullEntity(serverLevel, spawnPos, damage, boss);
            serverLevel.m_7967_(skull);
        }
        
        // Sound effect for wave
        serverLevel.m_6263_(null, boss.m_20185_(), boss.m_20186_() + SKULL_SPAWN_HEIGHT, 
            boss.m_20189_(), SoundEvents.f_12382_, SoundSource.HOSTILE, 0.8F, 
            0.8F + boss.m_21187_().nextFloat() * 0.4F);
    }
    
    @Override
    public int getDuration() {
        return TOTAL_DURATION;
    }
    
    @Override
    public Optional<String> getAttackMove() {
        return Optional.of("skull_throw");
    }
}
