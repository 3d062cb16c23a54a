package selnenor.vault.entity.boss.attack;

import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;

/**
 * One melee attack of a vault boss. start tries to begin it against the target (false when it
 * can't, e.g. out of reach), tick runs it each tick until getDuration ticks have passed, stop ends
 * it early or at the end. getAttackMove names the animation/move the boss shows meanwhile.
 */
public interface IMeleeAttack {

    boolean start(LivingEntity target, double distToTarget, double reach);

    void tick(double reach);

    void stop();

    int getDuration();

    Optional<String> getAttackMove();
}
