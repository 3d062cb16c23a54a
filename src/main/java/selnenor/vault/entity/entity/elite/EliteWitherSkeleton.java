/*
 * Melee elite wither skeleton that joins the shared elite fight system through an
 * EliteFightHoldGoal and a WitherSkeletonEliteMoves kit. Each successful hit calls m_21195_ with
 * ModEffects.WITHER on the victim, then adds a stack of corruption. It also emits ambient
 * particles above its head and keeps modifier immunity fixed.
 */
package selnenor.vault.entity.entity.elite;

import selnenor.vault.client.particles.VaultParticleDensity;
import selnenor.vault.core.vault.modifier.spi.predicate.IModifierImmunity;
import selnenor.vault.core.vault.modifier.spi.predicate.ModifierPredicate;
import selnenor.vault.entity.entity.elite.fight.EliteFight;
import selnenor.vault.entity.entity.elite.fight.EliteFightHoldGoal;
import selnenor.vault.entity.entity.elite.fight.EliteFightKit;
import selnenor.vault.entity.entity.elite.fight.LabElite;
import selnenor.vault.entity.entity.elite.fight.WitherSkeletonEliteMoves;
import selnenor.vault.init.ModEffects;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.level.Level;

public class EliteWitherSkeleton extends WitherSkeleton implements IModifierImmunity, LabElite {
    private static final int CORRUPTION_TICKS = 300;
    private static final int MAX_CORRUPTION_AMPLIFIER = 2;
    /**
     * Set from outside through setFight; null when no fight is attached.
     */
    private EliteFight fight;

    public EliteWitherSkeleton(EntityType<? extends WitherSkeleton> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        this.f_21345_.m_25352_(0, new EliteFightHoldGoal(this, this));
    }

    @Override
    public EliteFightKit createFightKit() {
        return new WitherSkeletonEliteMoves.Kit();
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

    /**
     * Each call refreshes corruption to 300 ticks and raises the amplifier by one, up to 2: none
     * gives 0, 0 gives 1, 2 stays 2. Being static, other code can stack it on any entity.
     */
    public static void addCorruptionStack(LivingEntity target) {
        MobEffectInstance current = target.m_21124_(ModEffects.CORRUPTION);
        int amplifier = current == null ? 0 : Math.min(MAX_CORRUPTION_AMPLIFIER, current.m_19564_() + 1);
        target.m_7292_(new MobEffectInstance(ModEffects.CORRUPTION, CORRUPTION_TICKS, amplifier));
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // VaultParticleDensity decides on each call whether to emit; the particle starts 2.9 above
        // m_20186_ and drifts slightly upward.
        if (VaultParticleDensity.rollMobAmbientParticle(this.f_19853_)) {
            this.f_19853_.m_7106_(ParticleTypes.f_123745_, this.m_20208_(1.0) , this.m_20186_() + 2.9000000953674316, this.m_20262_(1.0), 0.0, 0.01, 0.0);
        }
    }

    @Override
    public boolean m_7327_(Entity entity) {
        // The extra effects apply only when the inherited hit reports success; non-living entities
        // get nothing added.
        if (!super.m_7327_(entity)) {
            return false;
        }
        if (entity instanceof LivingEntity livingEntity) {
            livingEntity.m_21195_(ModEffects.WITHER);
            addCorruptionStack(livingEntity);
        }
        return true;
    }

    /**
     * Always TRUE; the setter ignores its argument.
     */
    @Override
    public ModifierPredicate getImmunity() {
        return ModifierPredicate.TRUE;
    }

    @Override
    public void setImmunity(ModifierPredicate immunity) {}
}
