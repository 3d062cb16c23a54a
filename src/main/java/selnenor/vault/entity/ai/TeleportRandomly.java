package selnenor.vault.entity.ai;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Lets a mob dodge a hit by teleporting away: each condition gives a chance for the hit, the
 * highest is rolled, and on success the mob teleports up to 16 blocks away and the hit is taken
 * as dodged.
 */
public class TeleportRandomly<T extends LivingEntity> {

    /** The chance (0..1) that this hit makes the entity teleport. */
    @FunctionalInterface
    public interface Condition<T extends LivingEntity> {
        double getChance(T entity, DamageSource source, float amount);
    }

    private static final int ATTEMPTS = 64;

    private final T entity;
    private final Condition<T>[] conditions;

    public TeleportRandomly(T entity, Condition<T>[] conditions) {
        this.entity = entity;
        this.conditions = conditions;
    }

    /** True when the entity teleported away and the hit is dodged. */
    public boolean attackEntityFrom(DamageSource source, float amount) {
        if (this.entity.f_19853_.f_46443_) {
            return false;
        }
        double chance = 0.0D;
        for (Condition<T> condition : this.conditions) {
            chance = Math.max(chance, condition.getChance(this.entity, source, amount));
        }
        if (chance <= 0.0D || this.entity.m_21187_().nextDouble() >= chance) {
            return false;
        }
        for (int i = 0; i < ATTEMPTS; i++) {
            if (this.teleport()) {
                return true;
            }
        }
        return false;
    }

    private boolean teleport() {
        double x = this.entity.m_20185_() + (this.entity.m_21187_().nextDouble() - 0.5D) * 32.0D;
        double y = this.entity.m_20186_() + (this.entity.m_21187_().nextInt(16) - 8);
        double z = this.entity.m_20189_() + (this.entity.m_21187_().nextDouble() - 0.5D) * 32.0D;
        return this.entity.m_20984_(x, y, z, true);
    }
}
