// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.goal.LeapAtTargetGoal (only what the mod uses).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LeapAtTargetGoal extends Goal {
    private final Mob f_25488_;
    private LivingEntity f_25489_;
    private final float f_25490_;

    public LeapAtTargetGoal(Mob mob, float yd) {
        this.f_25488_ = mob;
        this.f_25490_ = yd;
        this.m_7021_(EnumSet.of(Goal.Flag.JUMP, Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (this.f_25488_.m_20160_()) {
            return false;
        }
        this.f_25489_ = this.f_25488_.m_5448_();
        if (this.f_25489_ == null) {
            return false;
        }
        double distance = this.f_25488_.m_20280_(this.f_25489_);
        if (distance < 4.0D || distance > 16.0D || !this.f_25488_.m_20096_()) {
            return false;
        }
        return this.f_25488_.m_21187_().nextInt(m_186073_(5)) == 0;
    }

    @Override
    public boolean m_8045_() {
        return !this.f_25488_.m_20096_();
    }

    @Override
    public void m_8056_() {
        Vec3 motion = this.f_25488_.m_20184_();
        Vec3 toTarget = new Vec3(this.f_25489_.m_20185_() - this.f_25488_.m_20185_(), 0.0D, this.f_25489_.m_20189_() - this.f_25488_.m_20189_());
        if (toTarget.m_82556_() > 1.0E-7D) {
            toTarget = toTarget.m_82541_().m_82490_(0.4D).m_82549_(motion.m_82490_(0.2D));
        }
        this.f_25488_.m_20334_(toTarget.f_82479_, this.f_25490_, toTarget.f_82481_);
    }
}
