/*
 * Defines a stray variant for lab elite fights. It installs its own bow goal, adds an
 * EliteFightHoldGoal at priority 0 on top of the parent's goals and supplies a StrayEliteMoves
 * kit. It also emits an ambient particle above its head. Arrows are built by
 * ProjectileUtil.m_37300_, and immunity is fixed at ModifierPredicate.TRUE.
 */
package selnenor.vault.entity.entity.elite;

import selnenor.vault.client.particles.VaultParticleDensity;
import selnenor.vault.core.vault.modifier.spi.predicate.IModifierImmunity;
import selnenor.vault.core.vault.modifier.spi.predicate.ModifierPredicate;
import selnenor.vault.entity.entity.elite.fight.EliteFight;
import selnenor.vault.entity.entity.elite.fight.EliteFightHoldGoal;
import selnenor.vault.entity.entity.elite.fight.EliteFightKit;
import selnenor.vault.entity.entity.elite.fight.LabElite;
import selnenor.vault.entity.entity.elite.fight.StrayEliteMoves;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.RangedBowAttackGoal;
import net.minecraft.world.entity.monster.Stray;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class EliteStrayEntity extends Stray implements IModifierImmunity, LabElite {
    /**
     * Passed to the RangedBowAttackGoal as its attack interval in ticks and its range.
     */
    private static final int BOW_SHOT_INTERVAL_TICKS = 25;
    private static final float BOW_RANGE = 15.0F;

    private EliteFight fight;

    public EliteStrayEntity(EntityType<? extends Stray> entityType, Level level) {
        super(entityType, level);
        // Runs after super, so f_32130_ holds the goal built from these constants from then on.
        this.f_32130_ = new RangedBowAttackGoal(this, 1.0, BOW_SHOT_INTERVAL_TICKS, BOW_RANGE);
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        // Added at priority 0 after the parent's goals are in place.
        this.f_21345_.m_25352_(0, new EliteFightHoldGoal(this, this));
    }

    @Override
    public EliteFightKit createFightKit() {
        return new StrayEliteMoves.Kit();
    }

    @Override
    @Nullable
    public EliteFight getFight() {
        return this.fight;
    }

    @Override
    public void setFight(@Nullable EliteFight fight) {
        this.fight = fight;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // The particle spawns 2.9 above m_20186_. Unlike the husk, there is no m_20145_ check, so
        // it also appears while that holds.
        if (VaultParticleDensity.rollMobAmbientParticle(this.f_19853_)) {
            this.f_19853_.m_7106_(ParticleTypes.f_175821_,
                    this.m_20208_(1), this.m_20186_() + 2.9F, this.m_20262_(1),
                    0, 0.01, 0);
        }
    }

    @Override
    protected AbstractArrow m_7932_(ItemStack arrowStack, float distanceFactor) {
        // Takes the arrow stack and distance factor and builds the arrow through
        // ProjectileUtil.m_37300_.
        return ProjectileUtil.m_37300_(this, arrowStack, distanceFactor);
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
