// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.goal.AvoidEntityGoal (only what the mod uses).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.phys.Vec3;

public class AvoidEntityGoal<T extends LivingEntity> extends Goal {
    protected final PathfinderMob f_25015_;
    private final double walkSpeedModifier;
    private final double sprintSpeedModifier;
    @Nullable
    protected T f_25016_;
    protected final float f_25017_;
    protected final Class<T> f_25018_;
    protected final Predicate<LivingEntity> f_25019_;
    protected final Predicate<LivingEntity> f_25020_;
    private final TargetingConditions avoidEntityTargeting;
    @Nullable
    private Vec3 fleeTo;

    public AvoidEntityGoal(PathfinderMob mob, Class<T> avoidClass, float maxDistance, double walkSpeed, double sprintSpeed) {
        this(mob, avoidClass, entity -> true, maxDistance, walkSpeed, sprintSpeed, EntitySelector.f_20406_::test);
    }

    public AvoidEntityGoal(PathfinderMob mob, Class<T> avoidClass, Predicate<LivingEntity> avoidPredicate, float maxDistance, double walkSpeed, double sprintSpeed,
            Predicate<LivingEntity> predicateOnAvoidEntity) {
        this.f_25015_ = mob;
        this.f_25018_ = avoidClass;
        this.f_25019_ = avoidPredicate;
        this.f_25017_ = maxDistance;
        this.walkSpeedModifier = walkSpeed;
        this.sprintSpeedModifier = sprintSpeed;
        this.f_25020_ = predicateOnAvoidEntity;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
        this.avoidEntityTargeting = TargetingConditions.m_148352_().m_26883_(maxDistance).m_26888_(predicateOnAvoidEntity.and(avoidPredicate));
    }

    public AvoidEntityGoal(PathfinderMob mob, Class<T> avoidClass, float maxDistance, double walkSpeed, double sprintSpeed, Predicate<LivingEntity> predicateOnAvoidEntity) {
        this(mob, avoidClass, entity -> true, maxDistance, walkSpeed, sprintSpeed, predicateOnAvoidEntity);
    }

    @Override
    public boolean m_8036_() {
        this.f_25016_ = null;
        double best = Double.MAX_VALUE;
        for (T candidate : this.f_25015_.f_19853_.m_45976_(this.f_25018_, this.f_25015_.m_142469_().m_82377_(this.f_25017_, 3.0D, this.f_25017_))) {
            if (candidate == this.f_25015_ || !this.avoidEntityTargeting.m_26885_(this.f_25015_, candidate)) {
                continue;
            }
            double distance = this.f_25015_.m_20280_(candidate);
            if (distance < best) {
                best = distance;
                this.f_25016_ = candidate;
            }
        }
        if (this.f_25016_ == null) {
            return false;
        }
        // Minecraft picks a random reachable spot away from the threat and gives up if none exists
        // or it lies nearer the threat; this stub always heads maxDistance blocks straight away
        // and needs no path.
        Vec3 away = this.f_25015_.m_20182_().m_82546_(this.f_25016_.m_20182_());
        if (away.m_82556_() < 1.0E-4D) {
            away = new Vec3(1.0D, 0.0D, 0.0D);
        }
        this.fleeTo = this.f_25015_.m_20182_().m_82549_(away.m_82541_().m_82490_(this.f_25017_));
        return true;
    }

    @Override
    public boolean m_8045_() {
        return !this.f_25015_.m_21573_().m_26571_();
    }

    @Override
    public void m_8056_() {
        if (this.fleeTo != null) {
            this.f_25015_.m_21573_().m_26519_(this.fleeTo.f_82479_, this.fleeTo.f_82480_, this.fleeTo.f_82481_, this.walkSpeedModifier);
        }
    }

    @Override
    public void m_8041_() {
        this.f_25016_ = null;
    }

    @Override
    public void m_8037_() {
        if (this.f_25016_ != null && this.f_25015_.m_20280_(this.f_25016_) < 49.0D) {
            this.f_25015_.m_21573_().m_26517_(this.sprintSpeedModifier);
        } else {
            this.f_25015_.m_21573_().m_26517_(this.walkSpeedModifier);
        }
    }
}
