package selnenor.vault.entity.entity.guardian.helper;

import selnenor.vault.entity.entity.guardian.AbstractGuardianEntity;

import net.minecraft.world.damagesource.DamageSource;

/**
 * What a guardian's stats for the current vault level do each server tick and when it is hurt.
 * Empty does nothing and is what a guardian holds before it has read any stats.
 */
public interface GuardianStats {

    void onTick(AbstractGuardianEntity guardian);

    void onHurt(AbstractGuardianEntity guardian, DamageSource source, float amount);

    class Empty implements GuardianStats {
        @Override
        public void onTick(AbstractGuardianEntity guardian) {
        }

        @Override
        public void onHurt(AbstractGuardianEntity guardian, DamageSource source, float amount) {
        }
    }
}
