/*
 * Contract for an elite that runs an EliteFight: it builds its own kit and stores the current
 * fight, or null when none is attached. The default methods forward hold, rising and stagger
 * queries to that fight and give inert answers when it is null, such as false, zero or doing
 * nothing.
 */
package selnenor.vault.entity.entity.elite.fight;

import selnenor.vault.entity.boss.fight.BossStagger;
import selnenor.vault.entity.boss.fight.StaggerableBoss;

import javax.annotation.Nullable;

/**
 * An elite that can be fought through an {@link EliteFight}.
 */
public interface LabElite extends StaggerableBoss {

    EliteFightKit createFightKit();

    /**
     * Null when no fight is attached; every default below checks for this.
     */
    @Nullable EliteFight getFight();

    void setFight(@Nullable EliteFight fight);

    /**
     * True while the fight holds the elite still.
     */
    default boolean isFightHeld() {
        EliteFight fight = getFight();
        return fight != null && fight.holdsElite();
    }

    /** True while the elite is rising in its fight. */
    default boolean isRising() {
        EliteFight fight = getFight();
        return fight != null && fight.isRising();
    }

    @Override
    default void onStaggerSource(BossStagger.Source source) {
        EliteFight fight = getFight();
        if (fight != null) {
            // With no fight attached, stagger sources are dropped rather than stored.
            fight.getStagger().add(source);
        }
    }

    @Override
    default double getStaggerBarShare() {
        EliteFight fight = getFight();
        // Zero bar share when no fight is attached.
        return fight == null ? 0.0D : fight.getStagger().barShare();
    }
}
