/*
 * Sets up a hostile melee mob. The constructor only passes type and level to Monster. Goal
 * registration fills two selectors: one decides what the mob does and the other decides whom it
 * targets. The fall-damage hook returns false without calling super.
 */
package selnenor.vault.entity.entity.wraith;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * A vault wraith (white or yellow, told apart by its type's layer and texture): a small ghost that
 * drifts after players and strikes them in melee. It takes no fall damage.
 */
public class VaultWraithEntity extends Monster {

    public VaultWraithEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8099_() {
        // Priority 0, so staying afloat in water outranks attacking; when goals compete for the
        // same controls, the lower number wins.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // Chases at 1.2 times base speed, and the true flag keeps it pursuing a target it can no
        // longer see.
        this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.2D, true));
        this.f_21345_.m_25352_(2, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.f_21345_.m_25352_(3, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(4, new RandomLookAroundGoal(this));
        // Retaliation ranks above player seeking, so a hurt wraith turns on its attacker first;
        // the true on the player goal requires line of sight.
        this.f_21346_.m_25352_(0, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return false;
    }
}
