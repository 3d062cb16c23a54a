package selnenor.vault.entity.boss.attack;

import selnenor.vault.entity.boss.VaultBossBaseEntity;

import java.util.Optional;
import javax.annotation.Nullable;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * A plain melee swing: the boss shows the attack's move for its duration and hits the target once
 * at each tick of the damage slice (the fraction of the duration, e.g. 0 to 0.6) while the target
 * stays in reach. The hit is the boss's own attack scaled by the damage multiplier, with extra
 * knockback from the attributes.
 */
public class BasicMeleeAttack implements IMeleeAttack {

    private final VaultBossBaseEntity boss;
    private final double damageMultiplier;
    private final BasicMeleeAttackAttributes attributes;
    @Nullable
    private LivingEntity target;
    private int ticks;
    private boolean hit;

    public BasicMeleeAttack(VaultBossBaseEntity boss, double damageMultiplier, BasicMeleeAttackAttributes attributes) {
        this.boss = boss;
        this.damageMultiplier = damageMultiplier;
        this.attributes = attributes;
    }

    @Override
    public boolean start(LivingEntity target, double distToTarget, double reach) {
        if (target == null || distToTarget > reach * reach * this.attributes.reachMultiplier()) {
            return false;
        }
        this.target = target;
        this.ticks = 0;
        this.hit = false;
        this.boss.m_21563_().m_24960_(target, 30.0F, 30.0F);
        return true;
    }

    @Override
    public void tick(double reach) {
        this.ticks++;
        if (this.target == null || this.hit || !this.target.m_6084_()) {
            return;
        }
        float progress = (float) this.ticks / this.getDuration();
        if (progress < this.attributes.damageSlice().from() || progress > this.attributes.damageSlice().to()) {
            return;
        }
        if (this.boss.m_20280_(this.target) > reach * reach * this.attributes.reachMultiplier()) {
            return;
        }
        if (this.ticks < this.attributes.hitDelay()) {
            return;
        }
        float damage = (float) (this.boss.m_21133_(Attributes.f_22281_) * this.damageMultiplier);
        if (this.target.m_6469_(DamageSource.m_19370_(this.boss), damage) && this.attributes.knockback() > 0.0F) {
            double dx = this.boss.m_20185_() - this.target.m_20185_();
            double dz = this.boss.m_20189_() - this.target.m_20189_();
            this.target.m_147240_(this.attributes.knockback(), dx, dz);
        }
        this.hit = true;
    }

    @Override
    public void stop() {
        this.target = null;
        this.ticks = 0;
        this.hit = false;
    }

    @Override
    public int getDuration() {
        return this.attributes.duration();
    }

    @Override
    public Optional<String> getAttackMove() {
        return Optional.of(this.attributes.attackMove());
    }

    /**
     * damageSlice: the part of the swing (0..1 of its duration) in which the hit may land;
     * duration in ticks; hitDelay: ticks before the hit can land at all; attackMove: the move
     * shown; reachMultiplier scales the squared reach; knockback adds to the hit's push.
     */
    public record BasicMeleeAttackAttributes(Slice damageSlice, int duration, int hitDelay, String attackMove,
                                             float reachMultiplier, float knockback) {

        public record Slice(float from, float to) {
        }
    }
}
