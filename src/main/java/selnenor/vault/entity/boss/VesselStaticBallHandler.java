/*
 * Casts three StaticBallEntity projectiles at the player returned by vessel.m_5448_(). start
 * records that target and resets the ball count. onTick keeps the vessel facing the target and
 * releases balls at elapsed ticks 50, 54 and 58, each spawned above the vessel and a little ahead
 * of it. onFinish starts a 120-tick cooldown that tickCooldown counts down, while onReset only
 * clears the ball count and the target.
 */
package selnenor.vault.entity.boss;

import selnenor.vault.entity.boss.attack.vessel.StaticBallEntity;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class VesselStaticBallHandler extends SpecialAttackHandler {
    /**
     * Covers the last ball at tick 58 plus 8 ticks of recovery.
     */
    private static final int SPELL_CAST_DURATION = 66;  // 3.3 seconds for all 3 balls
    private static final int FIRST_BALL_TICK = 50;      // Tick of the first ball
    private static final int BALL_INTERVAL_TICKS = 4;   // 0.2 seconds between balls
    private static final int TOTAL_BALLS = 3;
    private static final double STAFF_TIP_HEIGHT_OFFSET = 4.2;  // Height of staff tip
    private static final double STAFF_TIP_FORWARD_OFFSET = 0.3; // Forward extension
    
    private static final int COOLDOWN_TICKS = 120; // 6 seconds after casting all 3
    
    private int cooldown;
    private int ballsSpawned;
    @Nullable private Player target;
    
    public VesselStaticBallHandler(TheVesselEntity vessel) {
        super(vessel);
    }
    
    @Override
    public int getDuration() {
        return SPELL_CAST_DURATION;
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
        ballsSpawned = 0;
        
        active = true;
        elapsedTicks = 0;
        
        onStart();
        return true;
    }
    
    @Override
    protected void onStart() {
        vessel.setCurrentAttack("spell_static_ball");
        vessel.m_21573_().m_26573_();
        vessel.faceTarget(target);
        
        if (vessel.f_19853_ instanceof ServerLevel) {
            vessel.f_19853_.m_6263_(null, vessel.m_20185_(), vessel.m_20186_(), vessel.m_20189_(),
                SoundEvents.f_11867_, SoundSource.HOSTILE, 1.5F, 0.8F);
        }
    }
    
    @Override
    protected void onTick() {
        if (target == null || !target.m_6084_()) {
            finish();
            return;
        }
        
        vessel.faceTarget(target);
        
        // At most one ball spawns per call; if elapsedTicks skipped past several spawn times, the
        // rest come out on the following calls, one each.
        if (ballsSpawned < TOTAL_BALLS) {
            int spawnTick = FIRST_BALL_TICK + (ballsSpawned * BALL_INTERVAL_TICKS);
            if (elapsedTicks >= spawnTick) {
                spawnBall();
                ballsSpawned++;
            }
        }
    }
    
    private void spawnBall() {
        // When this returns early, onTick still increments ballsSpawned, so the count tracks spawn
        // attempts, not entities.
        if (!(vessel.f_19853_ instanceof ServerLevel serverLevel)) return;
        
        Vec3 staffTipPosition = calculateStaffTipPosition();
        StaticBallEntity ball = new StaticBallEntity(serverLevel, staffTipPosition, vessel, target);
        serverLevel.m_7967_(ball);
        
        serverLevel.m_6263_(null, staffTipPosition.f_82479_, staffTipPosition.f_82480_, staffTipPosition.f_82481_,
            SoundEvents.f_11874_, SoundSource.HOSTILE, 0.8F, 1.6F);
        
        serverLevel.m_8767_(ParticleTypes.f_123799_,
            staffTipPosition.f_82479_, staffTipPosition.f_82480_, staffTipPosition.f_82481_,
            10, 0.2, 0.2, 0.2, 0.03);
    }
    
    private Vec3 calculateStaffTipPosition() {
        // f_20883_ is read in degrees. The sin/cos pair gives a horizontal forward offset: at 0
        // degrees it is +0.3 on Z, at 90 degrees it is -0.3 on X.
        double yaw = Math.toRadians(vessel.f_20883_);
        
        double forwardX = -Math.sin(yaw) * STAFF_TIP_FORWARD_OFFSET;
        double forwardZ = Math.cos(yaw) * STAFF_TIP_FORWARD_OFFSET;
        
        return new Vec3(
            vessel.m_20185_() + forwardX,
            vessel.m_20186_() + STAFF_TIP_HEIGHT_OFFSET,
            vessel.m_20189_() + forwardZ
        );
    }
    
    @Override
    protected void onFinish() {
        // Only this method starts the cooldown; onReset leaves it unchanged.
        cooldown = COOLDOWN_TICKS;
        target = null;
    }
    
    @Override
    protected void onReset() {
        ballsSpawned = 0;
        target = null;
    }
}
