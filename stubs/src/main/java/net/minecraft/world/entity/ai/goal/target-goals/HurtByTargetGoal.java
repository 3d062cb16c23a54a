// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal (only what the mod uses).
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

public class HurtByTargetGoal extends TargetGoal {
    private static final TargetingConditions HURT_BY_TARGETING = TargetingConditions.m_148352_().m_148355_().m_26893_();
    private boolean alertSameType;
    private int timestamp;
    private final Class<?>[] toIgnoreDamage;
    @Nullable
    private Class<?>[] toIgnoreAlert;

    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
        super(mob, true);
        this.toIgnoreDamage = toIgnoreDamage;
        this.m_7021_(EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean m_8036_() {
        int stamp = this.f_26135_.m_21213_();
        LivingEntity attacker = this.f_26135_.m_21188_();
        // Skips the game's check that refuses a player attacker when the universal anger game rule
        // is on.
        if (stamp == this.timestamp || attacker == null) {
            return false;
        }
        for (Class<?> ignored : this.toIgnoreDamage) {
            if (ignored.isAssignableFrom(attacker.getClass())) {
                return false;
            }
        }
        return this.m_26150_(attacker, HURT_BY_TARGETING);
    }

    public HurtByTargetGoal m_26044_(Class<?>... toIgnoreAlert) {
        this.alertSameType = true;
        this.toIgnoreAlert = toIgnoreAlert;
        return this;
    }

    @Override
    public void m_8056_() {
        this.f_26135_.m_6710_(this.f_26135_.m_21188_());
        this.f_26137_ = this.f_26135_.m_5448_();
        this.timestamp = this.f_26135_.m_21213_();
        this.f_26138_ = 300;
        if (this.alertSameType) {
            this.m_26047_();
        }
        super.m_8056_();
    }

    protected void m_26047_() {
        double distance = this.m_7623_();
        for (Mob other : this.f_26135_.f_19853_.m_45976_(this.f_26135_.getClass(), this.f_26135_.m_142469_().m_82377_(distance, 10.0D, distance))) {
            // Lacks the game's rule that a tamed mob alerts only others with the same owner.
            if (this.f_26135_ != other && other.m_5448_() == null && !other.m_7307_(this.f_26135_.m_21188_())) {
                boolean ignored = false;
                if (this.toIgnoreAlert != null) {
                    for (Class<?> type : this.toIgnoreAlert) {
                        if (other.getClass() == type) {
                            ignored = true;
                            break;
                        }
                    }
                }
                if (!ignored) {
                    this.m_5766_(other, this.f_26135_.m_21188_());
                }
            }
        }
    }

    protected void m_5766_(Mob mob, LivingEntity target) {
        mob.m_6710_(target);
    }
}
