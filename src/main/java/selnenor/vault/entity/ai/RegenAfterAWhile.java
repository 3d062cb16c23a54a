package selnenor.vault.entity.ai;

import net.minecraft.world.entity.LivingEntity;

/**
 * Heals a mob that has not been hurt for a while: after REGEN_DELAY ticks without damage it
 * regains a share of its max health every second until hurt again.
 */
public class RegenAfterAWhile<T extends LivingEntity> {

    public static final int REGEN_DELAY = 200;
    public static final int REGEN_INTERVAL = 20;
    public static final float REGEN_SHARE = 0.05F;

    private final T entity;
    private int ticksSinceDamage;

    public RegenAfterAWhile(T entity) {
        this.entity = entity;
    }

    public void onDamageTaken() {
        this.ticksSinceDamage = 0;
    }

    public void tick() {
        this.ticksSinceDamage++;
        if (this.ticksSinceDamage >= REGEN_DELAY && this.ticksSinceDamage % REGEN_INTERVAL == 0
                && this.entity.m_6084_() && this.entity.m_21223_() < this.entity.m_21233_()) {
            this.entity.m_5634_(this.entity.m_21233_() * REGEN_SHARE);
        }
    }
}
