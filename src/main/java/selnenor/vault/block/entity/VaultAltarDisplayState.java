/*
 * Turns per-tick observations of an altar's recipe lines and state into tick stamps and one-shot
 * flags that a renderer polls. observe hands the recipe to observeLines, which compares each of
 * the four lines with its stored amount, item-set hash and exotic-option hash to pick a LineChange
 * and start a count roll. Timing is kept as tick stamps measured against the current game time,
 * with NEVER standing for an unset stamp. The take methods clear their pending flag when they
 * return true, so each moment is reported only once.
 */
package selnenor.vault.block.entity;

import selnenor.vault.altar.AltarInfusionRecipe;
import selnenor.vault.altar.AltarPillarChoice;
import selnenor.vault.altar.RequiredItems;
import selnenor.vault.client.gui.helper.Easing;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Client-side animation memory of a vault altar, built from the recipe's required lines and the
 * altar state observed once per tick. Rising counts ease from where the line was to where it is,
 * completed lines report a pillar burst ({@link #takePillarBurstDue}), and the ready, infusing and
 * crafted moments are tracked for the renderer.
 */
public final class VaultAltarDisplayState {
    public static final int PILLARS = 4;

    /**
     * Clamped to 0..1; infusionTotalTicks is at least 1, so there is no division by zero, and
     * before any infusion the NEVER stamp makes the result 1. Example: timer 40, observed 10 ticks
     * ago, partial 0.5 gives 10.5 / 40, about 0.26.
     */
    public float infusionProgress(long gametime, float partialTick) {
        float ticksInInfusion = ticksSince(infusingSinceTick, gametime, partialTick);
        return Math.max(0, Math.min(1, ticksInInfusion / infusionTotalTicks));
    }

    /** How long a pillar takes to sink. */
    public static final int PILLAR_SINK_TICKS = 8;
    /**
     * Sentinel for unset tick stamps; ticksSince maps it to Float.MAX_VALUE instead of subtracting
     * it.
     */
    private static final long NEVER = -2_305_843_009_213_693_952L;

    /** How a line changed at its last observed change. */
    public enum LineChange { NONE, FED, DONE, REROLLED }

    /**
     * Last observed amount per pillar; 0 for a slot the recipe has no line for.
     */
    private final int[] amounts = new int[PILLARS];
    private final int[] itemKeys = new int[PILLARS];
    /**
     * Never null, since the constructor fills it with NONE.
     */
    private final LineChange[] changes = new LineChange[PILLARS];
    /**
     * Set to the observation tick plus the roll length, so a change counts as happening once its
     * count has finished rolling.
     */
    private final long[] changedAtTick = new long[PILLARS];

    /**
     * shownAmount eases from rollFromAmounts to amounts over rollTicks, starting at
     * rollStartTicks; rollTicks 0 means no roll.
     */
    private final int[] rollFromAmounts = new int[PILLARS];
    private final long[] rollStartTicks = new long[PILLARS];
    private final int[] rollTicks = new int[PILLARS];

    private final boolean[] pillarBurstPending = new boolean[PILLARS];
    private final int[] exoticOptionKeys = new int[PILLARS];
    /**
     * Reset when the recipe is null, so the next recipe is treated as a first sight.
     */
    private boolean linesKnown;

    @Nullable
    private VaultAltarTileEntity.AltarState lastState;
    /**
     * False only before the first observe; observe uses it to tell a real transition from the
     * first look at an altar.
     */
    private boolean stateKnown;
    private boolean ready;
    private boolean infusing;

    /** Game time at which the ready moment is due; {@link #NEVER} if the altar was first seen already ready. */
    private long readyMomentTick = NEVER;
    /** True until {@link #takeReadyMomentDue} reports the ready moment. */
    private boolean readyMomentPending;
    private long infusingSinceTick = NEVER;
    private int infusionTotalTicks = 1;
    /** Set when an infusion finishes and the altar returns to idle. */
    private boolean craftedMomentPending;

    /** Per-pillar focus of the reroll aim. */
    private final HoverTextFocus[] rerollAims = new HoverTextFocus[PILLARS];

    public VaultAltarDisplayState() {
        java.util.Arrays.fill(this.changes, LineChange.NONE);
        java.util.Arrays.fill(this.changedAtTick, NEVER);
        java.util.Arrays.fill(this.rollStartTicks, NEVER);
        java.util.Arrays.setAll(this.rerollAims, p -> new HoverTextFocus());
    }

    /**
     * Feed the state read from the altar block entity at {@code gameTime}. {@code rollTicks} is
     * how long a rising count eases (0 snaps counts without rolling).
     */
    public void observe(@Nullable AltarInfusionRecipe recipe,
                        @Nullable VaultAltarTileEntity.AltarState state, int infusionTimer,
                        int rollTicks, long gameTime) {
        boolean late = this.stateKnown;
        // Only true when the previous observation was IDLE, letting a line found complete on first
        // sight read as DONE.
        boolean justPlaced = late && this.lastState == VaultAltarTileEntity.AltarState.IDLE;
        this.observeLines(recipe, gameTime, justPlaced, Math.max(0, rollTicks));

        boolean nowReady = state == VaultAltarTileEntity.AltarState.COMPLETE
                || state == VaultAltarTileEntity.AltarState.INFUSING;
        // Example: a line went DONE with changedAtTick 100 and the altar turns ready at tick 103,
        // so the moment is due at 103 + 5 = 108. If this is the first observation, the stamp stays
        // NEVER and nothing is pending.
        if (nowReady && !this.ready) {
            // The ready moment waits until every completed pillar has sunk.
            this.readyMomentTick = late
                    ? gameTime + this.ticksUntilPillarsSank(gameTime)
                    : NEVER;
            this.readyMomentPending = late;
        }
        this.ready = nowReady;

        boolean nowInfusing = state == VaultAltarTileEntity.AltarState.INFUSING;
        // Stamped only on the rising edge, so infusionTimer is read once per infusion.
        if (nowInfusing && !this.infusing) {
            this.infusingSinceTick = gameTime;
            this.infusionTotalTicks = Math.max(1, infusionTimer);
        }

        // Going from infusing back to idle means the craft finished.
        if (this.infusing && !nowInfusing && state == VaultAltarTileEntity.AltarState.IDLE) {
            // Stays set until takeCraftedMoment reads it; leaving INFUSING for any state other
            // than IDLE sets nothing.
            this.craftedMomentPending = true;
        }
        // Updated after the crafted check, which needs the previous value.
        this.infusing = nowInfusing;

        this.lastState = state;
        this.stateKnown = true;
    }

    private void observeLines(@Nullable AltarInfusionRecipe recipe, long gameTime,
                              boolean justPlaced, int rollTicks) {
        // The stored per-line arrays are kept as they are.
        if (recipe == null) {
            this.linesKnown = false;
            return;
        }
        java.util.List<RequiredItems> lines = recipe.getRequiredItems();
        for (int i = 0; i < PILLARS; i++) {
            // Slots past the recipe's list are stored as amount 0 and key 0.
            RequiredItems line = i < lines.size() ? lines.get(i) : null;
            int amount = line == null ? 0 : line.getCurrentAmount();
            // Only the hash is kept, so two different item sets with equal hashes read as
            // unchanged.
            int key = line == null ? 0 : RequiredItems.itemSetOf(line.getItems()).hashCode();
            int optionKey = line == null ? 0 : line.getExoticOption()
                    .map(option -> RequiredItems.itemSetOf(option.getItems()).hashCode()).orElse(0);
            // The exotic option was just resolved into a plain or exotic choice.
            boolean choiceMade = line != null
                    && this.linesKnown
                    && this.exoticOptionKeys[i] != 0
                    && optionKey == 0
                    && (line.getChoice() == AltarPillarChoice.PLAIN
                        || line.getChoice() == AltarPillarChoice.EXOTIC);
            if (line != null) {
                // When the exotic option was just resolved, the old key and amount are replaced by
                // the current key and 0. Resolving therefore never reads as REROLLED, only as FED
                // or DONE when the amount is above 0. Example: resolving into a complete line
                // holding 3 gives DONE.
                int previousKey = choiceMade ? key : this.itemKeys[i];
                // A missing option (0) is not an identity: appearing or clearing one is not a reroll.
                boolean optionChanged = this.linesKnown && optionKey != 0
                        && this.exoticOptionKeys[i] != 0
                        && optionKey != this.exoticOptionKeys[i];
                // An exotic option changing to a different one counts as a reroll ahead of any
                // amount change.
                LineChange change = this.linesKnown
                        ? optionChanged ? LineChange.REROLLED
                        : changeBetween(previousKey, key, choiceMade ? 0 : this.amounts[i], amount, line.isComplete())
                        // On first sight of the lines, a line already complete right after placement reads as done.
                        : justPlaced && line.isComplete() ? LineChange.DONE : LineChange.NONE;
                if (change != LineChange.NONE) {
                    // Only rising counts roll; a REROLLED line snaps to its new amount.
                    boolean rolling = rollTicks > 0
                            && (change == LineChange.FED || change == LineChange.DONE);
                    // A rising count starts from what is currently shown; anything else snaps.
                    int fromAmount = rolling ? this.shownAmount(i, gameTime, 0) : amount;
                    this.startRoll(i, fromAmount, gameTime, rolling ? rollTicks : 0);
                    this.changes[i] = change;
                    // During a roll this stamp lies in the future, so ticksSinceLineChange is
                    // negative until the count settles.
                    this.changedAtTick[i] = gameTime + this.rollTicks[i];
                    this.pillarBurstPending[i] = change == LineChange.DONE;
                } else if (!this.linesKnown || amount != this.amounts[i]) {
                    // Initial sync and other amount changes snap without animation.
                    this.startRoll(i, amount, gameTime, 0);
                }
            }
            // Stored for absent lines too; a line that later fills an empty slot compares against
            // key 0 and reads as REROLLED unless its hash is 0.
            this.amounts[i] = amount;
            this.itemKeys[i] = key;
            this.exoticOptionKeys[i] = optionKey;
        }
        this.linesKnown = true;
    }

    private void startRoll(int line, int from, long now, int ticks) {
        this.rollFromAmounts[line] = from;
        // The stamp is NEVER when there is no roll; shownAmount does not read it in that case.
        this.rollStartTicks[line] = ticks > 0 ? now : NEVER;
        this.rollTicks[line] = ticks;
    }

    /** The count the pillar should show at {@code gameTime}, eased from the roll start to the current amount. */
    public int shownAmount(int line, long gameTime, float partialTick) {
        if (this.rollTicks[line] <= 0) {
            return this.amounts[line];
        }
        float elapsed = ticksSince(this.rollStartTicks[line], gameTime, partialTick);
        float progress = Math.max(0f, Math.min(1f, elapsed / this.rollTicks[line]));
        float eased = Easing.EASE_OUT_CUBIC.calc(progress);
        // Example: rolling from 2 to 10 with an eased value of 0.5 gives round(2 + 8 × 0.5) = 6.
        return Math.round(this.rollFromAmounts[line] + (this.amounts[line] - this.rollFromAmounts[line]) * eased);
    }

    /** Ticks until every completed pillar has finished sinking. */
    private long ticksUntilPillarsSank(long gameTime) {
        long remaining = 0;
        for (int i = 0; i < PILLARS; i++) {
            if (this.changes[i] == LineChange.DONE) {
                // Never below 0, since remaining starts at 0. A stamp still in the roll makes the
                // wait longer than PILLAR_SINK_TICKS: with changedAtTick 110 at tick 103 it is 8 +
                // 7 = 15.
                remaining = Math.max(remaining, PILLAR_SINK_TICKS - (gameTime - this.changedAtTick[i]));
            }
        }
        return remaining;
    }

    /**
     * A key difference wins over any amount change; a falling or equal amount is NONE.
     */
    private static LineChange changeBetween(int oldKey, int newKey, int oldAmount, int newAmount, boolean nowComplete) {
        if (oldKey != newKey) return LineChange.REROLLED;
        if (newAmount > oldAmount) return nowComplete ? LineChange.DONE : LineChange.FED;
        return LineChange.NONE;
    }

    public LineChange lineChange(int line) {
        return this.changes[line];
    }

    public float ticksSinceLineChange(int line, long gameTime, float partialTick) {
        return ticksSince(this.changedAtTick[line], gameTime, partialTick);
    }

    /** Advances every pillar's reroll aim focus; only {@code aimedLine} is focused. */
    public void tickRerollAim(int aimedLine, int fadeMillis) {
        for (int i = 0; i < PILLARS; i++) {
            // Every pillar ticks on each call so unaimed ones fade out; an aimedLine outside 0..3
            // leaves all of them unfocused.
            this.rerollAims[i].tick(i == aimedLine, false, false, 0, fadeMillis);
        }
    }

    /** Reroll aim focus of a pillar. */
    public float rerollAim(int line, float partialTick) {
        return this.rerollAims[line].focus(partialTick);
    }

    /** True once, {@link #PILLAR_SINK_TICKS} after {@code line} was completed. */
    public boolean takePillarBurstDue(int line, long gameTime) {
        // Since changedAtTick includes the roll, the burst comes the roll length plus
        // PILLAR_SINK_TICKS after the line was seen completing.
        if (this.pillarBurstPending[line]
                && gameTime - this.changedAtTick[line] >= PILLAR_SINK_TICKS) {
            this.pillarBurstPending[line] = false;
            return true;
        }
        return false;
    }

    /** True while the altar is complete or infusing. */
    public boolean isReady() {
        return this.ready;
    }

    /** True exactly once when the ready moment is due. */
    public boolean takeReadyMomentDue(long gameTime) {
        // A NEVER stamp always comes with pending false, so the comparison with NEVER is never
        // what lets this return true.
        if (this.readyMomentPending && gameTime >= this.readyMomentTick) {
            this.readyMomentPending = false;
            return true;
        }
        return false;
    }

    public float ticksSinceReadyMoment(long gameTime, float partialTick) {
        return ticksSince(this.readyMomentTick, gameTime, partialTick);
    }

    public boolean isInfusing() {
        return this.infusing;
    }

    /** True exactly once when an infusion just finished (the altar returned to idle). */
    public boolean takeCraftedMoment() {
        // Clears the flag, so a second call in the same tick returns false.
        boolean pending = this.craftedMomentPending;
        this.craftedMomentPending = false;
        return pending;
    }

    private static float ticksSince(long startTick, long gameTime, float partialTick) {
        // An unset stamp reads as an elapsed time beyond any animation.
        if (startTick == NEVER) {
            return Float.MAX_VALUE;
        }
        return (gameTime - startTick) + partialTick;
    }
}
