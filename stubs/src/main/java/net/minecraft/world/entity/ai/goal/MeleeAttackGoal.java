// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.goal.MeleeAttackGoal (only what the mod uses).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;

public class MeleeAttackGoal extends Goal {
    protected final PathfinderMob f_25540_;
    private final double speedModifier;
    private final boolean followingTargetEvenIfNotSeen;
    private int ticksUntilNextPathRecalculation;
    private int f_25548_;
    private long lastCanUseCheck;

    public MeleeAttackGoal(PathfinderMob mob, double speed, boolean followEvenIfNotSeen) {
        this.f_25540_ = mob;
        this.speedModifier = speed;
        this.followingTargetEvenIfNotSeen = followEvenIfNotSeen;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        long gameTime = this.f_25540_.f_19853_.m_46467_();
        if (gameTime - this.lastCanUseCheck < 20L) {
            return false;
        }
        this.lastCanUseCheck = gameTime;
        LivingEntity target = this.f_25540_.m_5448_();
        // Minecraft also requires a path to the target or the target within reach; this stub only
        // checks for a live target.
        return target != null && target.m_6084_();
    }

    @Override
    public boolean m_8045_() {
        LivingEntity target = this.f_25540_.m_5448_();
        if (target == null || !target.m_6084_()) {
            return false;
        }
        if (!this.followingTargetEvenIfNotSeen) {
            return !this.f_25540_.m_21573_().m_26571_();
        }
        if (!this.f_25540_.m_21444_(target.m_142538_())) {
            return false;
        }
        return !(target instanceof Player player) || !player.m_5833_() && !player.m_7500_();
    }

    @Override
    public void m_8056_() {
        LivingEntity target = this.f_25540_.m_5448_();
        if (target != null) {
            this.f_25540_.m_21573_().m_5624_(target, this.speedModifier);
        }
        this.f_25540_.m_21561_(true);
        this.ticksUntilNextPathRecalculation = 0;
        this.f_25548_ = 0;
    }

    @Override
    public void m_8041_() {
        LivingEntity target = this.f_25540_.m_5448_();
        if (target instanceof Player player && (player.m_5833_() || player.m_7500_())) {
            this.f_25540_.m_6710_(null);
        }
        this.f_25540_.m_21561_(false);
        this.f_25540_.m_21573_().m_26573_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        LivingEntity target = this.f_25540_.m_5448_();
        if (target == null) {
            return;
        }
        this.f_25540_.m_21563_().m_24960_(target, 30.0F, 30.0F);
        double distance = this.f_25540_.m_20275_(target.m_20185_(), target.m_20186_(), target.m_20189_());
        this.ticksUntilNextPathRecalculation = Math.max(this.ticksUntilNextPathRecalculation - 1, 0);
        // Minecraft repaths only with line of sight or followEvenIfNotSeen and adds delay for far
        // targets or failed paths; this stub repaths whenever the 4 to 10 tick timer runs out.
        if (this.ticksUntilNextPathRecalculation <= 0) {
            this.ticksUntilNextPathRecalculation = 4 + this.f_25540_.m_21187_().nextInt(7);
            this.f_25540_.m_21573_().m_5624_(target, this.speedModifier);
        }
        this.f_25548_ = Math.max(this.f_25548_ - 1, 0);
        this.m_6739_(target, distance);
    }

    protected void m_6739_(LivingEntity enemy, double distanceSqr) {
        double reach = this.m_6639_(enemy);
        if (distanceSqr <= reach && this.f_25548_ <= 0) {
            this.m_25563_();
            this.f_25540_.m_6674_(InteractionHand.MAIN_HAND);
            this.f_25540_.m_7327_(enemy);
        }
    }

    protected void m_25563_() {
        this.f_25548_ = this.m_183277_(20);
    }

    protected boolean m_25564_() {
        return this.f_25548_ <= 0;
    }

    protected int m_25565_() {
        return this.f_25548_;
    }

    protected int m_25566_() {
        return this.m_183277_(20);
    }

    protected double m_6639_(LivingEntity target) {
        return this.f_25540_.m_20205_() * 2.0F * this.f_25540_.m_20205_() * 2.0F + target.m_20205_();
    }
}
