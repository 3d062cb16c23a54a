package selnenor.vault.gear.etching;

import selnenor.vault.event.ActiveFlags;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * Shared plumbing for the damage etchings: thread-local channels that carry an ability's etching
 * share through a hit, mark echo re-hits, and remember the pool share applied to each hit.
 */
public final class EtchingDamagePool {
    private EtchingDamagePool() {}

    /** An in-flight ability hit: the struck entity and the etching share the cast carries. */
    private record CarriedAbilityHit(Entity target, float etchingShare) {
        // A hit on a part entity counts as a hit on its parent.
        private boolean isAimedAt(LivingEntity hurtEntity) {
            // The targets are compared by identity.
            return this.target == hurtEntity
                    || this.target instanceof PartEntity<?> part && part.getParent() == hurtEntity;
        }
    }

    /**
     * This is a stack because a hurt call can start another ability hit; only the innermost entry
     * is read. Each thread keeps its own stack.
     */
    private static final ThreadLocal<Deque<CarriedAbilityHit>> CARRIED_ABILITY_HITS =
            ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * Keys are held weakly, so an entry goes away once its event is no longer referenced.
     */
    private static final ThreadLocal<Map<LivingHurtEvent, Float>> APPLIED_POOL_SHARE_BY_HIT =
            ThreadLocal.withInitial(WeakHashMap::new);

    /**
     * Hurts {@code target} with {@code unetchedDamage} while carrying {@code etchingShare} for it,
     * so the damage pool can read the share during that hurt call.
     */
    public static boolean hurtAsAbilityHit(Entity target, DamageSource source,
                                           float unetchedDamage, float etchingShare) {
        Deque<CarriedAbilityHit> carriedHits = CARRIED_ABILITY_HITS.get();
        // Pushed before the hurt call so the pool can read the share while handling that hit.
        carriedHits.push(new CarriedAbilityHit(target, etchingShare));
        try {
            return target.m_6469_(source, unetchedDamage);
        } finally {
            // Popped in finally so a throwing hurt call cannot leave a share behind for later hits
            // on the same target.
            carriedHits.pop();
        }
    }

    /** Hurts {@code target} with {@link ActiveFlags#IS_ETCHING_ECHO_ATTACKING} set, so the damage pool skips it. */
    public static boolean hurtAsEcho(Entity target, DamageSource source, float unetchedDamage) {
        // Same push and pop-in-finally pattern as hurtAsAbilityHit, so the flag never outlives the
        // call.
        ActiveFlags.IS_ETCHING_ECHO_ATTACKING.push();
        try {
            return target.m_6469_(source, unetchedDamage);
        } finally {
            ActiveFlags.IS_ETCHING_ECHO_ATTACKING.pop();
        }
    }

    /** Whether the current hit is an echo re-hit ({@link #hurtAsEcho}). */
    public static boolean isEchoHit() {
        return ActiveFlags.IS_ETCHING_ECHO_ATTACKING.isSet();
    }

    /**
     * The share carried by the innermost ability hit if it is aimed at {@code hurtEntity}, or
     * {@link Optional#empty()} otherwise.
     */
    static Optional<Float> carriedEtchingShareFor(LivingEntity hurtEntity) {
        CarriedAbilityHit innermostHit = CARRIED_ABILITY_HITS.get().peek();
        // Only the innermost entry is checked, so an outer hit aimed at this entity is not seen
        // while an inner hit targets another.
        if (innermostHit != null && innermostHit.isAimedAt(hurtEntity)) {
            return Optional.of(innermostHit.etchingShare());
        }
        return Optional.empty();
    }

    public static void rememberAppliedPoolShare(LivingHurtEvent hit, float appliedPoolShare) {
        APPLIED_POOL_SHARE_BY_HIT.get().put(hit, appliedPoolShare);
    }

    /** The pool share applied to {@code hit}, or 0 if none was. */
    public static float appliedPoolShare(LivingHurtEvent hit) {
        return APPLIED_POOL_SHARE_BY_HIT.get().getOrDefault(hit, 0.0F);
    }

}
