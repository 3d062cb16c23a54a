package selnenor.vault.entity.entity.guardian.helper;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

/**
 * A guardian's crossbow bolt: it hits for exactly its base damage (the guardian's attack damage),
 * however fast it flies, and is never picked up.
 */
public class FixedArrowEntity extends Arrow {

    public FixedArrowEntity(Level level, LivingEntity shooter) {
        super(level, shooter);
        this.f_36705_ = Pickup.DISALLOWED;
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        Entity target = result.m_82443_();
        Entity owner = this.m_37282_();
        DamageSource source = DamageSource.m_19346_(this, owner == null ? this : owner);
        if (owner instanceof LivingEntity living) {
            living.m_21335_(target);
        }
        if (target.m_6469_(source, (float) this.m_36789_())) {
            if (target instanceof LivingEntity living) {
                this.m_7761_(living);
            }
            this.m_146870_();
        } else {
            this.m_20256_(this.m_20184_().m_82490_(-0.1D));
        }
    }
}
