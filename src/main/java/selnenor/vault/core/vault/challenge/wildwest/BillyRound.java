/*
 * Bundles one round's shot timing, arrow settings and two movement speeds into an immutable
 * record, built either from round-number formulas in legacy or from a CompoundTag in readNbt.
 * writeNbt stores every component under its own name and readNbt reads those same keys back after
 * a ChallengeConfigNbt check, so key names and int or float types must stay matched between them.
 */
package selnenor.vault.core.vault.challenge.wildwest;

import selnenor.vault.block.entity.challenge.WildWestControllerTileEntity;
import selnenor.vault.core.vault.challenge.base.ChallengeConfigNbt;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

public record BillyRound(int firstShotTicks, int shotIntervalTicks, float arrowSpeed, float lead, float spread, float moveSpeed, float runSpeed) {
    private static final int LEGACY_FIRST_SHOT_TICKS = 11;
    private static final int LEGACY_FIRST_INTERVAL_TICKS = 33;
    private static final int LEGACY_INTERVAL_STEP_TICKS = 4;
    private static final int LEGACY_MIN_INTERVAL_TICKS = 11;
    private static final float LEGACY_ARROW_SPEED = 2.0F;
    private static final float LEGACY_FIRST_ACCURACY = 0.70F;
    private static final float LEGACY_ACCURACY_STEP = 0.06F;
    private static final float LEGACY_MAX_ACCURACY = 0.94F;
    private static final float LEGACY_SPREAD_PER_MISSING_ACCURACY = 10.0F;
    private static final float LEGACY_FIRST_MOVE_SPEED = 0.25F;
    private static final float LEGACY_MOVE_SPEED_STEP = 0.0625F;
    private static final float LEGACY_FIRST_RUN_SPEED = 1.5F;
    private static final float LEGACY_RUN_SPEED_STEP = 0.25F;

    public static BillyRound legacy(int round, @Nullable WildWestControllerTileEntity.Multiplier multiplier) {
        // Round 1 and below count as zero completed rounds, so round 0 or negative input gives
        // round-1 values. Example, round 3: roundsDone 2, interval max(33-8, 11)=25, accuracy
        // 0.82, spread 1.8, moveSpeed 0.375, runSpeed 2.0.
        int roundsDone = Math.max(0, round - 1);
        // The floor is reached from round 7, where 33-24=9 clamps to 11.
        int interval = Math.max(LEGACY_FIRST_INTERVAL_TICKS - roundsDone * LEGACY_INTERVAL_STEP_TICKS, LEGACY_MIN_INTERVAL_TICKS);
        // A non-null multiplier replaces the accuracy and move-speed formulas outright, with no
        // cap; without one, accuracy reaches the 0.94 cap at round 5.
        float accuracy = multiplier != null
            ? multiplier.getAccuracy()
            : Math.min(LEGACY_FIRST_ACCURACY + roundsDone * LEGACY_ACCURACY_STEP, LEGACY_MAX_ACCURACY);
        float moveSpeed = multiplier != null ? multiplier.getSpeed() : LEGACY_FIRST_MOVE_SPEED + roundsDone * LEGACY_MOVE_SPEED_STEP;
        // runSpeed has no cap and grows with every round.
        float runSpeed = LEGACY_FIRST_RUN_SPEED + roundsDone * LEGACY_RUN_SPEED_STEP;

        // Lead is always zero here, and spread adds 10 per unit of missing accuracy, so accuracy 1
        // gives no spread.
        return new BillyRound(
            LEGACY_FIRST_SHOT_TICKS,
            interval,
            LEGACY_ARROW_SPEED,
            0.0F,
            (1.0F - accuracy) * LEGACY_SPREAD_PER_MISSING_ACCURACY,
            moveSpeed,
            runSpeed
        );
    }

    public CompoundTag writeNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128405_("firstShotTicks", this.firstShotTicks);
        nbt.m_128405_("shotIntervalTicks", this.shotIntervalTicks);
        nbt.m_128350_("arrowSpeed", this.arrowSpeed);
        nbt.m_128350_("lead", this.lead);
        nbt.m_128350_("spread", this.spread);
        nbt.m_128350_("moveSpeed", this.moveSpeed);
        nbt.m_128350_("runSpeed", this.runSpeed);
        return nbt;
    }

    public static BillyRound readNbt(CompoundTag nbt) {
        ChallengeConfigNbt.requireNumbers(nbt, "wild west round", "shotIntervalTicks", "arrowSpeed", "lead", "spread", "moveSpeed", "runSpeed");
        // firstShotTicks is left out of requireNumbers; when the m_128425_ check with 99 fails,
        // the 11-tick legacy value is used.
        int firstShotTicks = nbt.m_128425_("firstShotTicks", 99) ? nbt.m_128451_("firstShotTicks") : LEGACY_FIRST_SHOT_TICKS;
        return new BillyRound(
            firstShotTicks,
            nbt.m_128451_("shotIntervalTicks"),
            nbt.m_128457_("arrowSpeed"),
            nbt.m_128457_("lead"),
            nbt.m_128457_("spread"),
            nbt.m_128457_("moveSpeed"),
            nbt.m_128457_("runSpeed")
        );
    }
}
