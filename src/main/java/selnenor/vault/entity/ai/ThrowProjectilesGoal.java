/*
 * Runs a burst of throws at the mob's target. The start check rolls the chance, and start zeroes
 * the thrown count and the cooldown. Each tick then faces the target and either waits out the
 * cooldown or throws one projectile. The goal continues until count throws are made or the target
 * is gone, and the next start resets the count.
 */
package selnenor.vault.entity.ai;

import java.util.EnumSet;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * With a chance of one in chancePerTick each tick, a mob with a target throws count projectiles at
 * it, one every few ticks, each made by the given factory and aimed at the target's eyes.
 */
public class ThrowProjectilesGoal<T extends Mob> extends GoalTask<T> {

    /** Makes a projectile thrown by shooter in world. */
    @FunctionalInterface
    public interface Projectile {
        Entity create(Level world, LivingEntity shooter);
    }

    private static final int TICKS_BETWEEN_THROWS = 5;

    private final int chancePerTick;
    private final int count;
    private final Projectile projectile;
    private int thrown;
    private int cooldown;

    public ThrowProjectilesGoal(T entity, int chancePerTick, int count, Projectile projectile) {
        super(entity);
        this.chancePerTick = chancePerTick;
        this.count = count;
        this.projectile = projectile;
        this.m_7021_(EnumSet.of(Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // A chancePerTick of 0 or less never starts, which also keeps nextInt from getting a zero
        // bound; a value of 20 gives a one in 20 roll per check.
        return this.getEntity().m_5448_() != null && this.chancePerTick > 0 && this.getRandom().nextInt(this.chancePerTick) == 0;
    }

    @Override
    public boolean m_8045_() {
        return this.getEntity().m_5448_() != null && this.thrown < this.count;
    }

    @Override
    public void m_8056_() {
        this.thrown = 0;
        this.cooldown = 0;
    }

    @Override
    public void m_8037_() {
        LivingEntity target = this.getEntity().m_5448_();
        if (target == null) {
            return;
        }
        this.getEntity().m_21563_().m_24960_(target, 30.0F, 30.0F);
        // The first throw comes on the first tick. After each throw, a cooldown of 5 skips five
        // tick calls, so throws fall on every sixth call.
        if (this.cooldown > 0) {
            this.cooldown--;
            return;
        }
        Entity thrownEntity = this.projectile.create(this.getWorld(), this.getEntity());
        // Only real projectiles are aimed here; any other entity from the factory is added to the
        // level as the factory left it.
        if (thrownEntity instanceof net.minecraft.world.entity.projectile.Projectile shot) {
            Vec3 from = shot.m_20182_();
            double dx = target.m_20185_() - from.f_82479_;
            double dy = target.m_20188_() - from.f_82480_;
            double dz = target.m_20189_() - from.f_82481_;
            // Lifts the aim by a fifth of the horizontal distance to offset the drop: a target 10
            // blocks away gets 2 extra, with speed 1.6 and spread 4.
            shot.m_6686_(dx, dy + Math.sqrt(dx * dx + dz * dz) * 0.2D, dz, 1.6F, 4.0F);
        }
        this.getWorld().m_7967_(thrownEntity);
        this.thrown++;
        this.cooldown = TICKS_BETWEEN_THROWS;
    }
}
