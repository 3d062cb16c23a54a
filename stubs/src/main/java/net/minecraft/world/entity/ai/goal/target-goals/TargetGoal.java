// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.goal.target.TargetGoal (only what the mod uses).
package net.minecraft.world.entity.ai.goal.target;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;

public abstract class TargetGoal extends Goal {
    protected final Mob f_26135_;
    protected final boolean f_26136_;
    private final boolean mustReach;
    private int unseenTicks;
    @Nullable
    protected LivingEntity f_26137_;
    protected int f_26138_ = 60;

    public TargetGoal(Mob mob, boolean mustSee) {
        this(mob, mustSee, false);
    }

    public TargetGoal(Mob mob, boolean mustSee, boolean mustReach) {
        this.f_26135_ = mob;
        this.f_26136_ = mustSee;
        this.mustReach = mustReach;
    }

    @Override
    public boolean m_8045_() {
        LivingEntity target = this.f_26135_.m_5448_();
        if (target == null) {
            target = this.f_26137_;
        }
        if (target == null || !this.f_26135_.m_6779_(target)) {
            return false;
        }
        if (this.f_26135_.m_7307_(target)) {
            return false;
        }
        double distance = this.m_7623_();
        if (this.f_26135_.m_20280_(target) > distance * distance) {
            return false;
        }
        if (this.f_26136_) {
            if (this.f_26135_.m_21574_().m_148306_(target)) {
                this.unseenTicks = 0;
            } else if (++this.unseenTicks > m_186073_(this.f_26138_)) {
                return false;
            }
        }
        if (target instanceof Player player && player.m_150110_().f_35934_) {
            return false;
        }
        this.f_26135_.m_6710_(target);
        return true;
    }

    protected double m_7623_() {
        return this.f_26135_.m_21133_(Attributes.f_22277_);
    }

    @Override
    public void m_8056_() {
        this.unseenTicks = 0;
    }

    @Override
    public void m_8041_() {
        this.f_26135_.m_6710_(null);
        this.f_26137_ = null;
    }

    protected boolean m_26150_(@Nullable LivingEntity target, TargetingConditions conditions) {
        if (target == null || !conditions.m_26885_(this.f_26135_, target)) {
            return false;
        }
        // mustReach is stored but never checked here; the game also rejects targets it cannot path
        // to when it is set.
        return this.f_26135_.m_21444_(target.m_142538_());
    }

    public TargetGoal m_26146_(int ticks) {
        this.f_26138_ = ticks;
        return this;
    }
}
