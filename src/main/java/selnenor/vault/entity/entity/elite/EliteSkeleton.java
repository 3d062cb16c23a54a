/*
 * Defines a skeleton variant for lab elite fights. It keeps the parent's goals, adds an
 * EliteFightHoldGoal at priority 0 and supplies a SkeletonEliteMoves kit. vanish and reappear
 * switch an invisibility effect and a vanished flag together. While vanished, server-side damage
 * that is neither ticked nor reflected sets revealedByHit, which callers read through
 * wasRevealedByHit. Every setFight call starts from the visible state, and immunity is fixed at
 * ModifierPredicate.TRUE.
 */
package selnenor.vault.entity.entity.elite;

import selnenor.vault.core.vault.modifier.spi.predicate.IModifierImmunity;
import selnenor.vault.core.vault.modifier.spi.predicate.ModifierPredicate;
import selnenor.vault.entity.entity.elite.fight.EliteFight;
import selnenor.vault.entity.entity.elite.fight.EliteFightHoldGoal;
import selnenor.vault.entity.entity.elite.fight.EliteFightKit;
import selnenor.vault.entity.entity.elite.fight.LabElite;
import selnenor.vault.entity.entity.elite.fight.SkeletonEliteMoves;
import selnenor.vault.greed.tree.GreedTreeMechanics;

import javax.annotation.Nullable;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.level.Level;

public class EliteSkeleton extends Skeleton implements IModifierImmunity, LabElite {
    /**
     * Only the effect lasts this long. The vanished flag stays set until reappear runs, so hits
     * after the effect ends still count as reveals.
     */
    private static final int VANISH_EFFECT_TICKS = 200;

    private EliteFight fight;
    /**
     * Set only by vanish and cleared only by reappear.
     */
    private boolean vanished;
    private boolean revealedByHit;

    public EliteSkeleton(EntityType<? extends Skeleton> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        this.f_21345_.m_25352_(0, new EliteFightHoldGoal(this, this));
    }

    @Override
    public EliteFightKit createFightKit() {
        return new SkeletonEliteMoves.Kit();
    }

    @Override
    @Nullable
    public EliteFight getFight() {
        return this.fight;
    }

    @Override
    public void setFight(@Nullable EliteFight fight) {
        this.fight = fight;
        // Both attaching and detaching a fight leave the entity visible with both flags cleared.
        this.reappear();
    }

    /**
     * Fully vanishes: applies the base-game Invisibility effect so the entity becomes
     * fully invisible, and flags it so {@link #m_6469_} can mark it revealed when hit.
     */
    public void vanish() {
        this.vanished = true;
        // Reset so a reveal from an earlier vanish is not carried into this one.
        this.revealedByHit = false;
        this.m_7292_(new MobEffectInstance(MobEffects.f_19609_, VANISH_EFFECT_TICKS, 0, false, false));
    }

    /**
     * Fully reappears: removes the base-game Invisibility effect so the entity becomes
     * visible again.
     */
    public void reappear() {
        this.vanished = false;
        this.revealedByHit = false;
        this.m_21195_(MobEffects.f_19609_);
    }

    /** Whether the entity took a hit while vanished. */
    public boolean wasRevealedByHit() {
        return this.revealedByHit;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Super runs first, and only damage it accepts can mark a reveal.
        boolean hurt = super.m_6469_(source, amount);
        // Server side: damage that lands while vanished marks the entity as revealed;
        // ticked or reflected damage does not count.
        if (hurt && this.vanished && !this.f_19853_.f_46443_
                && !GreedTreeMechanics.isTickOrReflected(source, this)) {
            this.revealedByHit = true;
        }
        return hurt;
    }

    @Override
   public ModifierPredicate getImmunity() {
      // setImmunity discards its argument, so this value never changes.
      return ModifierPredicate.TRUE;
   }

   @Override
   public void setImmunity(ModifierPredicate predicate) {
   }
}
