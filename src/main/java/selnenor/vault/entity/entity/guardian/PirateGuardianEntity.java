package selnenor.vault.entity.entity.guardian;

import selnenor.vault.entity.entity.guardian.helper.GuardianType;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

/**
 * The pirate guardian of the pirate vault rooms; it fights as any guardian of its type and only
 * sounds like a piglin brute.
 */
public class PirateGuardianEntity extends AbstractGuardianEntity {
    public PirateGuardianEntity(EntityType<PirateGuardianEntity> entityType, GuardianType type, Level world) {
        super(entityType, type, world);
    }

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
}
