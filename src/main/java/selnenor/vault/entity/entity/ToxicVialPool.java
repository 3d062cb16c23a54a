/*
 * Turns a single bounce into a short-lived poison area on the server without creating an entity
 * for it. spawn sends the pool visual and sound, then queues pulse calls on ServerScheduler, each
 * of which captures the player, level, position and poison parameters. A pulse stops early if the
 * player is in a different level or fails the m_146910_ check. It then scans a flat cylinder
 * around the position and poisons only targets not already carrying this player's pool poison, so
 * standing in the pool keeps one pool poison going rather than stacking several.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.NovaParticleMessage;
import selnenor.vault.util.ServerScheduler;
import selnenor.vault.util.damage.DamageOverTimeHelper;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A lingering poison pool left by a bouncing toxic vial; it pulses poison onto targets standing in it.
 */
public final class ToxicVialPool {

    /** Spell id of pooled poison. */
    public static final String TOXIC_VIAL_POOL_SPELL_ID = "toxic_vial_pool";

    /** Three seconds of standing on it. */
    public static final int POOL_LIFE_TICKS = 60;
    /**
     * Gap between pulses: 60 life ticks give six pulses, at delays of 1, 10, 20, 30, 40 and 50
     * ticks.
     */
    private static final int POOL_PULSE_TICKS = 10;
    /**
     * Vertical reach of the pool: from half a block below the stored point to 1.5 blocks above it.
     */
    private static final double POOL_REACH_BELOW = 0.5D;
    private static final double POOL_REACH_ABOVE = 1.5D;
    private static final float POOL_SOUND_VOLUME = 0.35F;

    /**
     * Holds static helpers only and is not instantiated.
     */
    private ToxicVialPool() {
    }

    /** Shows the pool, plays its sound and schedules the damage pulses over its lifetime. */
    static void spawn(ServerPlayer player, Vec3 position, float radius, DamageOverTimeHelper.PoisonDamage poisonShare, int poisonTicks) {
        Level level = player.f_19853_;
        ModNetwork.sendTrackingAndSelf(new NovaParticleMessage(NovaParticleMessage.Kind.TOXIC_POOL, position, radius), player);
        level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_, SoundEvents.f_12470_, SoundSource.PLAYERS, POOL_SOUND_VOLUME, 0.8F);
        for (int tick = 0; tick < POOL_LIFE_TICKS; tick += POOL_PULSE_TICKS) {
            // A delay of 0 is raised to 1, so the first pulse runs one tick after spawn.
            ServerScheduler.INSTANCE.schedule(Math.max(1, tick), () -> pulse(player, level, position, radius, poisonShare, poisonTicks));
        }
    }

    private static void pulse(ServerPlayer player, Level level, Vec3 position, float radius, DamageOverTimeHelper.PoisonDamage poisonShare, int poisonTicks) {
        // This check keeps queued pulses harmless after the player changes level or fails the
        // m_146910_ check.
        if (player.f_19853_ != level || player.m_146910_()) {
            return;
        }
        // The box is square in x and z; the squared-distance check below trims it to a circle.
        // With radius 1.5, a target at dx 1, dz 1 is kept (2 ≤ 2.25), while one at dx 1.2, dz 1.2
        // is dropped (2.88).
        AABB pooled = new AABB(position.f_82479_ - radius, position.f_82480_ - POOL_REACH_BELOW, position.f_82481_ - radius,
                position.f_82479_ + radius, position.f_82480_ + POOL_REACH_ABOVE, position.f_82481_ + radius);
        double radiusSq = radius * radius;
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, pooled, entity -> ToxicGrenadeEntity.isVialTarget(player, entity));
        for (LivingEntity target : targets) {
            double dx = target.m_20185_() - position.f_82479_;
            double dz = target.m_20189_() - position.f_82481_;
            if (dx * dx + dz * dz > radiusSq) {
                continue;
            }
            // Targets still carrying pool poison from this player are left alone.
            if (!DamageOverTimeHelper.hasPoisonFrom(target, player, TOXIC_VIAL_POOL_SPELL_ID)) {
                DamageOverTimeHelper.applyPoison(target, player, poisonShare, poisonTicks, TOXIC_VIAL_POOL_SPELL_ID, 1);
            }
        }
    }
}
