/*
 * Runs a 130-tick spell that, from tick 35 on, spawns twelve javelin entities six ticks apart.
 * Each javelin is aimed at a random point near the target player and launched from a random spot
 * above and beside that point. start gates on cooldown and target state, resets the counter and
 * calls onStart. onTick then compares the schedule with elapsedTicks and calls spawnJavelin.
 * onFinish sets the cooldown, and tickCooldown lowers it when the owner calls it.
 */
package selnenor.vault.entity.boss;

import selnenor.vault.entity.boss.attack.vessel.JavelinEntity;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Rains javelins from the sky onto the target.
 */
public class VesselJavelinRainHandler extends SpecialAttackHandler {
    private static final int SPELL_CAST_DURATION = 130;
    private static final int FIRST_JAVELIN_TICK = 35; // 1.75s after spell cast start
    private static final int JAVELIN_INTERVAL_TICKS = 6; // ~0.3s between javelins
    private static final int TOTAL_JAVELINS = 12;
    private static final double SPAWN_HEIGHT_OFFSET = 12.0;
    private static final double SCATTER_RADIUS = 3.0;
    private static final int COOLDOWN_TICKS = 160; // 8s

    private int cooldown;
    /**
     * Number of javelins released this cast; it also sets when the next one is due.
     */
    private int javelinsSpawned;
    @Nullable
    private Player target;

    public VesselJavelinRainHandler(TheVesselEntity vessel) {
        super(vessel);
    }

    @Override
    public int getDuration() {
        return SPELL_CAST_DURATION;
    }

    @Override
    public boolean canTrigger() {
        if (this.cooldown > 0) return false;
        if (!(this.vessel.m_5448_() instanceof Player player)) return false;
        return player.m_6084_() && !player.m_7500_() && !player.m_5833_();
    }

    public void tickCooldown() {
        if (this.cooldown > 0) this.cooldown--;
    }

    @Override
    public boolean start() {
        if (!this.canTrigger()) return false;
        this.target = (Player) this.vessel.m_5448_();

        this.javelinsSpawned = 0;
        this.active = true;
        this.elapsedTicks = 0;

        this.onStart();
        return true;
    }

    @Override
    protected void onStart() {
        this.vessel.setCurrentAttack("spell_javelin_rain");
        this.vessel.m_21573_().m_26573_();
        this.vessel.faceTarget(this.target);

        if (this.vessel.f_19853_ instanceof ServerLevel) {
            this.vessel.f_19853_.m_6263_(null, this.vessel.m_20185_(), this.vessel.m_20186_(), this.vessel.m_20189_(),
                    SoundEvents.f_11867_, SoundSource.HOSTILE, 1.5f, 1.2f);
        }
    }

    @Override
    protected void onTick() {
        // Ends the spell early if the target is cleared or dies, and the remaining javelins are
        // never spawned.
        if (this.target == null || !this.target.m_6084_()) {
            this.finish();
            return;
        }

        this.vessel.faceTarget(this.target);

        // Spawn javelins on schedule
        if (this.javelinsSpawned < TOTAL_JAVELINS) {
            // The n-th javelin (counting from 0) is due at tick 35 + 6n: 35, 41, and so on up to
            // 101 for the twelfth, well inside the 130-tick cast. At most one spawns per tick, so
            // after a delay they catch up one per tick.
            int spawnTick = FIRST_JAVELIN_TICK + this.javelinsSpawned * JAVELIN_INTERVAL_TICKS;
            if (this.elapsedTicks >= spawnTick) {
                this.spawnJavelin();
                // Counted even when spawnJavelin returned early on a non-server level.
                this.javelinsSpawned++;
            }
        }
    }

    private void spawnJavelin() {
        if (!(this.vessel.f_19853_ instanceof ServerLevel sl)) return;

        // Random scatter around the player's position
        double landOffsetX = (this.vessel.m_21187_().nextDouble() - 0.5) * SCATTER_RADIUS * 2;
        double landOffsetZ = (this.vessel.m_21187_().nextDouble() - 0.5) * SCATTER_RADIUS * 2;
        Vec3 targetPos = new Vec3(
                this.target.m_20185_() + landOffsetX,
                this.target.m_20186_(),
                this.target.m_20189_() + landOffsetZ);

        // Spawn from angled offset for diagonal trajectories
        double spawnAngle = this.vessel.m_21187_().nextDouble() * Math.PI * 2;
        // The launch point is 12 blocks above the landing point and 5 to 9 blocks away
        // horizontally in a random direction. Example: angle 0 and distance 6 put it 6 blocks
        // toward positive X and 12 blocks up from where the javelin is aimed.
        double spawnHorizontalDist = 5.0 + this.vessel.m_21187_().nextDouble() * 4.0; // 5-9 blocks offset
        Vec3 spawnPos = new Vec3(
                targetPos.f_82479_ + Math.cos(spawnAngle) * spawnHorizontalDist,
                targetPos.f_82480_ + SPAWN_HEIGHT_OFFSET,
                targetPos.f_82481_ + Math.sin(spawnAngle) * spawnHorizontalDist);

        JavelinEntity javelin = new JavelinEntity(sl, spawnPos, targetPos, this.vessel);
        sl.m_7967_(javelin);

        // Launch sound
        this.vessel.f_19853_.m_6263_(null,
                spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_,
                SoundEvents.f_12520_, SoundSource.HOSTILE, 0.7f,
                0.8f + this.vessel.m_21187_().nextFloat() * 0.4f);
    }

    @Override
    protected void onFinish() {
        // Starts the 160-tick cooldown; onReset clears the counter and target but leaves the
        // cooldown as it is.
        this.cooldown = COOLDOWN_TICKS;
        this.target = null;
    }

    @Override
    protected void onReset() {
        this.javelinsSpawned = 0;
        this.target = null;
    }
}
