// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.goal.LookAtPlayerGoal (only what the mod uses).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

public class LookAtPlayerGoal extends Goal {
    protected final Mob f_25512_;
    @Nullable
    protected Entity f_25513_;
    protected final float f_25514_;
    private int lookTime;
    protected final float f_25515_;
    protected final Class<? extends LivingEntity> f_25516_;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float distance) {
        this(mob, lookAtType, distance, 0.02F);
    }

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float distance, float probability) {
        this.f_25512_ = mob;
        this.f_25516_ = lookAtType;
        this.f_25514_ = distance;
        this.f_25515_ = probability;
        this.m_7021_(EnumSet.of(Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (this.f_25512_.m_21187_().nextFloat() >= this.f_25515_) {
            return false;
        }
        if (this.f_25512_.m_5448_() != null) {
            this.f_25513_ = this.f_25512_.m_5448_();
        }
        LivingEntity nearest = null;
        double best = this.f_25514_ * this.f_25514_;
        // Minecraft filters candidates through targeting conditions; this stub only skips itself
        // and spectators and keeps the nearest within range.
        for (LivingEntity candidate : this.f_25512_.f_19853_.m_45976_(this.f_25516_, this.f_25512_.m_142469_().m_82377_(this.f_25514_, 3.0D, this.f_25514_))) {
            double distance = candidate.m_20280_(this.f_25512_);
            if (candidate != this.f_25512_ && !(candidate instanceof Player player && player.m_5833_()) && distance <= best) {
                best = distance;
                nearest = candidate;
            }
        }
        this.f_25513_ = nearest;
        return this.f_25513_ != null;
    }

    @Override
    public boolean m_8045_() {
        if (this.f_25513_ == null || !this.f_25513_.m_6084_()) {
            return false;
        }
        if (this.f_25512_.m_20280_(this.f_25513_) > this.f_25514_ * this.f_25514_) {
            return false;
        }
        return this.lookTime > 0;
    }

    @Override
    public void m_8056_() {
        this.lookTime = this.m_183277_(40 + this.f_25512_.m_21187_().nextInt(40));
    }

    @Override
    public void m_8041_() {
        this.f_25513_ = null;
    }

    @Override
    public void m_8037_() {
        if (this.f_25513_ != null && this.f_25513_.m_6084_()) {
            this.f_25512_.m_21563_().m_24946_(this.f_25513_.m_20185_(), this.f_25513_.m_20188_(), this.f_25513_.m_20189_());
            --this.lookTime;
        }
    }
}
