/*
 * Defines a guardian that overrides only three sound methods and the immunity pair, keeping
 * everything else from AbstractGuardianEntity.
 */
package selnenor.vault.entity.entity.guardian;

import selnenor.vault.core.vault.modifier.spi.predicate.IModifierImmunity;
import selnenor.vault.core.vault.modifier.spi.predicate.ModifierPredicate;
import selnenor.vault.entity.entity.guardian.helper.GuardianType;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

public class PuzzleGuardianEntity extends AbstractGuardianEntity implements IModifierImmunity {
    public PuzzleGuardianEntity(EntityType<PuzzleGuardianEntity> entityType, GuardianType type, Level world) {
        super(entityType, type, world);
    }

    /**
     * Each sound override returns a constant SoundEvents entry and ignores entity state, including
     * the damage source.
     */
    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12301_;
    }

    @Override
    protected SoundEvent m_7975_(@NotNull DamageSource damageSource) {
        return SoundEvents.f_12304_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12303_;
    }

    @Override
    public ModifierPredicate getImmunity() {
        return ModifierPredicate.TRUE;
    }

    /**
     * The supplied predicate is ignored, so getImmunity keeps returning ModifierPredicate.TRUE
     * whatever callers pass.
     */
    @Override
    public void setImmunity(ModifierPredicate predicate) {

    }
}
