// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal (only what the mod uses).
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> f_26048_;
    protected final int f_26049_;
    @Nullable
    protected LivingEntity f_26050_;
    protected TargetingConditions f_26051_;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this(mob, targetType, 10, mustSee, false, null);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee, Predicate<LivingEntity> selector) {
        this(mob, targetType, 10, mustSee, false, selector);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee, boolean mustReach) {
        this(mob, targetType, 10, mustSee, mustReach, null);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int interval, boolean mustSee, boolean mustReach, @Nullable Predicate<LivingEntity> selector) {
        super(mob, mustSee, mustReach);
        this.f_26048_ = targetType;
        this.f_26049_ = m_186073_(interval);
        this.m_7021_(EnumSet.of(Goal.Flag.TARGET));
        this.f_26051_ = TargetingConditions.m_148352_().m_26883_(this.m_7623_()).m_26888_(selector);
    }

    @Override
    public boolean m_8036_() {
        if (this.f_26049_ > 0 && this.f_26135_.m_21187_().nextInt(this.f_26049_) != 0) {
            return false;
        }
        this.m_26073_();
        return this.f_26050_ != null;
    }

    protected AABB m_7255_(double distance) {
        return this.f_26135_.m_142469_().m_82377_(distance, 4.0D, distance);
    }

    protected void m_26073_() {
        this.f_26050_ = null;
        double best = Double.MAX_VALUE;
        Iterable<? extends LivingEntity> candidates = this.f_26048_ != Player.class && this.f_26048_ != net.minecraft.server.level.ServerPlayer.class
                ? this.f_26135_.f_19853_.m_45976_(this.f_26048_, this.m_7255_(this.m_7623_()))
                : this.f_26135_.f_19853_.m_6907_();
        for (LivingEntity candidate : candidates) {
            if (!this.f_26048_.isInstance(candidate) || !this.f_26051_.m_26885_(this.f_26135_, candidate)) {
                continue;
            }
            // Measures from the mob's position; the game measures from the mob's eye height.
            double distance = this.f_26135_.m_20280_(candidate);
            if (distance < best) {
                best = distance;
                this.f_26050_ = candidate;
            }
        }
    }

    @Override
    public void m_8056_() {
        this.f_26135_.m_6710_(this.f_26050_);
        super.m_8056_();
    }

    public void m_26070_(@Nullable LivingEntity target) {
        this.f_26050_ = target;
    }
}
