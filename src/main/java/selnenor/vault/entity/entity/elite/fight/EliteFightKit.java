/*
 * Declares what each elite supplies to the shared EliteFight engine: a colour, a rotation of moves
 * with a gap between them, optional extra moves, auto-swing scaling, calm timings, health
 * thresholds with a reaction, and a per-tick hook. Only the identity colour, the rotation and the
 * rotation gap must be implemented; everything else has a default that gives a plain fight.
 */
package selnenor.vault.entity.entity.elite.fight;

import selnenor.vault.entity.MobMeleeDamage;
import selnenor.vault.entity.boss.fight.BossFightAttack;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.Difficulty;

/**
 * Everything that varies between elites: identity colour, move rotation and fight tuning. The
 * shared {@link EliteFight} engine drives the fight itself.
 */
public interface EliteFightKit {

    /** Default calm span after a move. */
    int DEFAULT_CALM_TICKS = 24;

    /** Default calm ticks before the first move. */
    int DEFAULT_FIRST_ATTACK_TICKS = 50;

    /** The elite's signature colour. */
    int identityRgb();

    /** The moves the elite rotates through. */
    List<BossFightAttack<EliteFight, ?>> rotation();

    /** Calm span between consecutive rotation moves; lower is busier. */
    int rotationGapTicks();

    /** Moves outside the normal rotation. */
    default List<BossFightAttack<EliteFight, ?>> extraMoves() {
        // An empty list means no moves beyond the rotation.
        return List.of();
    }

    /**
     * Share of an auto-swing's damage that lands. The default delivers the whole hit.
     */
    default double autoAttackShare() {
        return 1.0;
    }

    /**
     * Expected damage of one auto-swing, scaled by {@link #autoAttackShare()}.
     */
    default double autoAttackHit(double attackDamage, Difficulty difficulty) {
        // The share scales the raw attack damage before it reaches expectedMeleeHit; for example 8
        // damage with a share of 0.5 passes 4 along with the difficulty.
        return MobMeleeDamage.expectedMeleeHit(attackDamage * autoAttackShare(), difficulty);
    }

    /** Calm ticks after a move. */
    default int calmTicks() {
        return DEFAULT_CALM_TICKS;
    }

    /** Calm ticks before the first rotation move. */
    default int firstAttackTicks() {
        return DEFAULT_FIRST_ATTACK_TICKS;
    }

    /** Health fractions at which {@link #onHealthThreshold} fires. */
    default List<Double> healthThresholds() {
        // A single threshold at half health unless a kit overrides this list.
        return List.of(0.5D);
    }

    /** Reaction to crossing one of the {@link #healthThresholds()}. */
    default void onHealthThreshold(EliteFight fight, int thresholdIndex) {
    }

    /**
     * The next move outside the rotation, or null when there is none.
     */
    default @Nullable BossFightAttack<EliteFight, ?> nextExtraMove(EliteFight fight) {
        // The default never offers an extra move.
        return null;
    }

    /** Per-server-tick behaviour layered onto the engine's own loop. */
    default void tick(EliteFight fight) {
    }
}
