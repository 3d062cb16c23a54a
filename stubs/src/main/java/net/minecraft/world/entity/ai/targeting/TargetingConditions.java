// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.targeting.TargetingConditions (only what the mod uses).
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class TargetingConditions {
    public static final TargetingConditions f_26872_ = m_148352_();

    private final boolean isCombat;
    private double range = -1.0D;
    private boolean checkLineOfSight = true;
    private boolean testInvisible = true;
    @Nullable
    private Predicate<LivingEntity> selector;

    private TargetingConditions(boolean isCombat) {
        this.isCombat = isCombat;
    }

    public static TargetingConditions m_148352_() {
        return new TargetingConditions(true);
    }

    public static TargetingConditions m_148353_() {
        return new TargetingConditions(false);
    }

    public TargetingConditions m_148354_() {
        TargetingConditions copy = this.isCombat ? m_148352_() : m_148353_();
        copy.range = this.range;
        copy.checkLineOfSight = this.checkLineOfSight;
        copy.testInvisible = this.testInvisible;
        copy.selector = this.selector;
        return copy;
    }

    public TargetingConditions m_26883_(double range) {
        this.range = range;
        return this;
    }

    public TargetingConditions m_148355_() {
        this.checkLineOfSight = false;
        return this;
    }

    public TargetingConditions m_26893_() {
        this.testInvisible = false;
        return this;
    }

    public TargetingConditions m_26888_(@Nullable Predicate<LivingEntity> selector) {
        this.selector = selector;
        return this;
    }

    public boolean m_26885_(@Nullable LivingEntity source, LivingEntity target) {
        if (source == target) {
            return false;
        }
        if (!target.m_142066_()) {
            return false;
        }
        if (this.selector != null && !this.selector.test(target)) {
            return false;
        }
        if (source == null) {
            // Lacks the game's refusal of combat targets on peaceful difficulty when there is no
            // source.
            return !this.isCombat || target.m_142065_();
        }
        if (this.isCombat && (!source.m_6779_(target) || !source.m_6549_(target.m_6095_()) || source.m_7307_(target))) {
            return false;
        }
        if (this.range > 0.0D) {
            // Uses a fixed 0.07 for an invisible target; the game computes a visibility percentage
            // from armor coverage and other factors.
            double visibility = this.testInvisible && target.m_20145_() ? 0.07D : 1.0D;
            double maxDistance = Math.max(this.range * visibility, 2.0D);
            double distance = source.m_20275_(target.m_20185_(), target.m_20186_(), target.m_20189_());
            if (distance > maxDistance * maxDistance) {
                return false;
            }
        }
        return !this.checkLineOfSight || !(source instanceof Mob mob) || mob.m_21574_().m_148306_(target);
    }
}
