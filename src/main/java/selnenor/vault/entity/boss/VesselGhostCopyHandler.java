/*
 * Runs a timed spell in which the vessel stops, faces its player target and, once 35 ticks have
 * elapsed, spawns three phantom entities spaced evenly on a circle of radius 5 around that player.
 * start checks the cooldown and the target, resets the per-cast state and then calls onStart.
 * After that, onTick follows the target each tick and fires spawnCopies a single time, guarded by
 * hasSpawned. The cooldown is set to 300 ticks by onFinish and only counts down when the owner
 * calls tickCooldown.
 */
package selnenor.vault.entity.boss;

import selnenor.vault.entity.boss.attack.vessel.VesselPhantomEntity;
import selnenor.vault.init.ModEntities;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

/**
 * Summons phantom copies of the vessel in a ring around the target player.
 */
public class VesselGhostCopyHandler extends SpecialAttackHandler {
    private static final int SPELL_CAST_DURATION = 130;
    private static final int SPAWN_TICK = 35; // 1.75s after spell cast start
    private static final int TOTAL_COPIES = 3;
    private static final double SPAWN_RADIUS = 5.0;
    private static final int COOLDOWN_TICKS = 300; // 15s

    /**
     * Ticks left before the spell may trigger again; zero means ready. onFinish sets it,
     * tickCooldown lowers it, and onReset leaves it alone.
     */
    private int cooldown;
    /**
     * Ensures the phantoms spawn once per cast, even though onTick keeps seeing elapsedTicks at or
     * past SPAWN_TICK on every later tick.
     */
    private boolean hasSpawned;
    @Nullable
    private Player target;
    private final List<VesselPhantomEntity> phantoms = new ArrayList<>();

    public VesselGhostCopyHandler(TheVesselEntity vessel) {
        super(vessel);
    }

    @Override
    public int getDuration() {
        return SPELL_CAST_DURATION;
    }

    @Override
    public boolean canTrigger() {
        if (this.cooldown > 0) return false;
        // The vessel's current target must be a player; any other target, or none, blocks the
        // spell.
        if (!(this.vessel.m_5448_() instanceof Player player)) return false;
        return player.m_6084_() && !player.m_7500_() && !player.m_5833_();
    }

    public void tickCooldown() {
        if (this.cooldown > 0) this.cooldown--;
    }

    @Override
    public boolean start() {
        if (!this.canTrigger()) return false;
        // This cast matches the check canTrigger has just made on the same value.
        this.target = (Player) this.vessel.m_5448_();
        this.hasSpawned = false;
        this.phantoms.clear();
        this.active = true;
        this.elapsedTicks = 0;
        this.onStart();
        return true;
    }

    @Override
    protected void onStart() {
        this.vessel.setCurrentAttack("spell_ghost_copy");
        this.vessel.m_21573_().m_26573_();
        this.vessel.faceTarget(this.target);

        if (this.vessel.f_19853_ instanceof ServerLevel) {
            this.vessel.f_19853_.m_6263_(null, this.vessel.m_20185_(), this.vessel.m_20186_(), this.vessel.m_20189_(),
                    SoundEvents.f_11868_, SoundSource.HOSTILE, 1.5f, 0.7f);
        }
    }

    @Override
    protected void onTick() {
        // If the target is cleared or dies mid-cast, the spell ends at once, and no phantoms
        // appear if tick 35 has not been reached yet.
        if (this.target == null || !this.target.m_6084_()) {
            this.finish();
            return;
        }

        this.vessel.faceTarget(this.target);

        // Spawn phantoms
        if (!this.hasSpawned && this.elapsedTicks >= SPAWN_TICK) {
            this.spawnCopies();
            // The flag is set even when spawnCopies returned early on a non-server level, so no
            // retry happens.
            this.hasSpawned = true;
        }
    }

    private void spawnCopies() {
        if (!(this.vessel.f_19853_ instanceof ServerLevel sl)) return;

        this.vessel.f_19853_.m_6263_(null, this.vessel.m_20185_(), this.vessel.m_20186_(), this.vessel.m_20189_(),
                SoundEvents.f_12052_, SoundSource.HOSTILE, 2.0f, 0.6f);

        for (int i = 0; i < TOTAL_COPIES; i++) {
            // Each copy sits 120 degrees from the previous one, plus a random jitter of up to 0.5
            // radian. Example: i = 1 with jitter 0.2 gives 2.294 rad, which places the copy about
            // 3.31 blocks toward negative X and 3.75 blocks toward positive Z from the target, at
            // the target's own Y.
            double angle = (2 * Math.PI / TOTAL_COPIES) * i + this.vessel.m_21187_().nextDouble() * 0.5;
            double spawnX = this.target.m_20185_() + Math.cos(angle) * SPAWN_RADIUS;
            double spawnZ = this.target.m_20189_() + Math.sin(angle) * SPAWN_RADIUS;
            double spawnY = this.target.m_20186_();

            VesselPhantomEntity phantom = new VesselPhantomEntity(ModEntities.VESSEL_PHANTOM, sl);
            phantom.m_6034_(spawnX, spawnY, spawnZ);
            phantom.m_6710_(this.target);
            phantom.setOwnerUUID(this.vessel.m_142081_());

            sl.m_7967_(phantom);
            this.phantoms.add(phantom);

            sl.m_8767_(ParticleTypes.f_123799_,
                    spawnX, spawnY + 1.0, spawnZ,
                    20, 0.3, 0.5, 0.3, 0.05);
            sl.m_8767_(ParticleTypes.f_123789_,
                    spawnX, spawnY + 0.5, spawnZ,
                    15, 0.3, 0.8, 0.3, 0.1);
        }
    }

    @Override
    protected void onFinish() {
        // Starts the 300-tick cooldown and drops the target and the list references; the spawned
        // phantoms themselves stay in the world.
        this.cooldown = COOLDOWN_TICKS;
        this.target = null;
        this.phantoms.clear();
    }

    @Override
    protected void onReset() {
        // Clears the per-cast state without starting the cooldown, so the spell can trigger again
        // right away.
        this.hasSpawned = false;
        this.target = null;
        this.phantoms.clear();
    }
}
