/*
 * A hostile mob built on the vanilla enderman, with a fixed eye height of 1.875, the overgrown
 * zombie's idle, hurt and death sounds, and its own AI goals. It floats, melee-attacks, strolls
 * while avoiding water and looks at players. Its targeting prefers players, then whoever hurt it,
 * then endermites, and finally resets universal anger. One inherited method is overridden with an
 * empty body, so the parent's behaviour for that call does not run.
 */
package selnenor.vault.entity.entity.overgrown_woodman;

import selnenor.vault.init.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.ResetUniversalAngerTargetGoal;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Endermite;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

public class OvergrownWoodmanEntity extends EnderMan {
    public OvergrownWoodmanEntity(EntityType<? extends EnderMan> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    public float m_20236_(@NotNull Pose pose) {
        // A constant for every pose, so the eye height does not change with the pose.
        return 1.875F;
    }

    /**
     * Ignores both arguments and returns the same constant as m_20236_; any caller sees a
     * consistent eye height.
     */
    public float getEyeHeightAccess(Pose pPose, EntityDimensions pSize) {
        return 1.875F;
    }

    @Override
    protected SoundEvent m_7515_() {
        return ModSounds.OVERGROWN_ZOMBIE_IDLE;
    }

    @Override
    public int m_8100_() {
        return 240;
    }

    @Override
    protected SoundEvent m_7975_(@NotNull DamageSource damageSource) {
        return ModSounds.OVERGROWN_ZOMBIE_HURT;
    }

    @Override
    protected SoundEvent m_5592_() {
        return ModSounds.OVERGROWN_ZOMBIE_DEATH;
    }

    @Override
    public void m_32528_() {

    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.0, false));
        this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 1.0, 0.0F));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        // Players are the first-choice target; the false flag means the mob does not need to see a
        // player to pick it.
        this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal(this, Player.class, false));
        // An empty class array exempts no attacker types from retaliation.
        this.f_21346_.m_25352_(2, new HurtByTargetGoal(this, new Class[0]));
        // Endermites are targeted only when visible (true) and without needing a reachable path
        // (false).
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal(this, Endermite.class, true, false));
        this.f_21346_.m_25352_(4, new ResetUniversalAngerTargetGoal(this, false));
    }
}
