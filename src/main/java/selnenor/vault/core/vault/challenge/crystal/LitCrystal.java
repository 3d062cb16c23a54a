/*
 * Tracks one crystal from READY through GRIPPED to an ending status. grip rolls the life and red
 * start from CrystalSurgery and starts the first break cycle. The caller then calls tickTowardsPop
 * each tick and, when it returns true, calls nextPop, checking the returned count with collapsesAt
 * and isRedAt and using crackStage and lookAt for display. bank, shatter and lose end the grip,
 * set the grade and clear the holder. Only position, status, holder and grade go to NBT.
 */
package selnenor.vault.core.vault.challenge.crystal;

import selnenor.vault.block.entity.CrystalCoreTileEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.random.RandomSource;

import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * One crystal in the caves: its status, who holds it, the life and red band rolled on
 * the grip, and the current break cycle.
 */
final class LitCrystal {
    /**
     * Shared by crackStage's answer and the shownCrackStage reset, so "no crack" compares equal
     * across both.
     */
    static final int NO_CRACK = -1;

    /** The looks shown before red: green, yellow, orange. */
    private static final int STAGES_BEFORE_RED = 3;

    /**
     * Break cycles this short or shorter show no crack.
     */
    private static final int INSTANT_BREAK_TICKS = 2;

    /**
     * The crystal's block position.
     */
    private final BlockPos pos;

    private Status status;

    /**
     * The player gripping the crystal; null when nobody does.
     */
    @Nullable
    private UUID holder;

    /**
     * The grade the crystal ended with - null while it runs or when it was lost.
     */
    @Nullable
    private CrystalGrade grade;
    /**
     * The life and red fields describe the current grip only while this is true. bank checks it
     * before grading.
     */
    private boolean gripRolled;
    private int lifePops;
    /**
     * The first pop count that is red. isRedAt and lookAt both compare against it.
     */
    private int redStartPop;
    private int pops;
    /**
     * Counts down from breakCycleTicks. tickTowardsPop reports the break when it reaches 0.
     */
    private int ticksToPop;
    /**
     * Length of the current break cycle - what the crack stages measure.
     */
    private int breakCycleTicks;
    /**
     * The stage last reported through takeCrackStageChange.
     */
    private int shownCrackStage;

    private LitCrystal(BlockPos pos, Status status) {
        this.pos = pos.m_7949_();
        this.status = status;
    }

    /**
     * Where a crystal stands.
     */
    enum Status {
        /**
         * Not gripped yet.
         */
        READY,
        /**
         * In a holder's grip - the cycle runs.
         */
        GRIPPED,
        /**
         * Done for - banked or lost.
         */
        SPENT,
        /**
         * Done for - shattered.
         */
        SHATTERED;

        boolean isDone() {
            return this == SPENT || this == SHATTERED;
        }
    }

    static LitCrystal ready(BlockPos pos) {
        return new LitCrystal(pos, Status.READY);
    }

    BlockPos pos() {
        return this.pos;
    }

    Status status() {
        return this.status;
    }

    @Nullable
    UUID holder() {
        return this.holder;
    }

    @Nullable
    CrystalGrade grade() {
        return this.grade;
    }

    /**
     * Whether life and red band were rolled by a grip since the crystal last ended.
     */
    boolean hasRolledGrip() {
        return this.gripRolled;
    }

    /**
     * Grips the crystal for a player - the life-and-red roll happens on the grip itself.
     */
    void grip(UUID player, CrystalSurgery surgery, RandomSource random) {
        this.status = Status.GRIPPED;
        this.holder = player;
        this.gripRolled = true;
        this.lifePops = surgery.rollLifePops(random);
        // With life 12 and a red band of 3, red starts at pop 9. The floor of 1 keeps pop 0 out of
        // red.
        this.redStartPop = Math.max(1, this.lifePops - surgery.rollRedPops(random, this.lifePops));
        this.pops = 0;
        // Resetting here makes the first stage of a new grip register as a change.
        this.shownCrackStage = NO_CRACK;
        this.startBreakCycle(surgery);
    }

    /**
     * Ticks one pop-cycle closer; true when the break falls.
     */
    boolean tickTowardsPop() {
        // Reports true once and then keeps returning true until nextPop restarts the cycle.
        return --this.ticksToPop <= 0;
    }

    /**
     * Records the break and counts the next cycle in - returns the new pop count.
     */
    int nextPop(CrystalSurgery surgery) {
        // The count increments first, so the new cycle's length comes from breakTicks of the
        // updated count.
        int pop = ++this.pops;
        this.startBreakCycle(surgery);
        return pop;
    }

    /**
     * The crack stage (0 to 9) the current cycle has reached; cycles of
     * INSTANT_BREAK_TICKS or fewer show no crack.
     */
    int crackStage() {
        if (this.breakCycleTicks <= INSTANT_BREAK_TICKS) {
            return NO_CRACK;
        }
        int elapsed = this.breakCycleTicks - this.ticksToPop;
        // With a 20-tick cycle and 15 ticks left, 5 * 10 / 20 = 2. At 0 ticks left, 200 / 20 = 10
        // clamps to 9.
        return Math.min(9, elapsed * 10 / this.breakCycleTicks);
    }

    /**
     * True when the stage differs from the one last shown.
     */
    boolean takeCrackStageChange(int stage) {
        if (stage == this.shownCrackStage) {
            return false;
        }
        this.shownCrackStage = stage;
        return true;
    }

    private void startBreakCycle(CrystalSurgery surgery) {
        this.breakCycleTicks = surgery.breakTicks(this.pops);
        this.ticksToPop = this.breakCycleTicks;
    }

    boolean collapsesAt(int pop) {
        return pop >= this.lifePops;
    }

    boolean isRedAt(int pop) {
        return pop >= this.redStartPop;
    }

    /**
     * Ends the grip leaving the crystal banked - a rolled grip gets its grade from how far it ran.
     */
    void bank() {
        // The grade is read before end clears gripRolled. Reversing the two would always bank with
        // no grade.
        this.grade = this.gripRolled ? CrystalGrade.ofRelease(this.pops, this.lifePops, this.redStartPop) : null;
        this.end(Status.SPENT);
    }

    void shatter() {
        this.grade = CrystalGrade.TOO_GREEDY;
        this.end(Status.SHATTERED);
    }

    /**
     * Ends the grip with nothing to show.
     */
    void lose() {
        this.grade = null;
        this.end(Status.SPENT);
    }

    private void end(Status outcome) {
        this.status = outcome;
        this.holder = null;
        this.gripRolled = false;
    }

    /**
     * The geode's look for a pop: green, yellow and orange in thirds up to the red start, then red.
     */
    CrystalCoreTileEntity.Look lookAt(int pop) {
        if (this.isRedAt(pop)) {
            return CrystalCoreTileEntity.Look.RED;
        }

        // With red at pop 9, beforeRed is 8: pop 0 gives 0 (green), pop 3 gives 9/8 = 1 (yellow),
        // pop 6 gives 18/8 = 2 (orange), and pop 8 gives 24/8 = 3, clamped to orange.
        int beforeRed = Math.max(1, this.redStartPop - 1);
        int stage = Math.min(STAGES_BEFORE_RED - 1, pop * STAGES_BEFORE_RED / beforeRed);

        return switch (stage) {
            case 0 -> CrystalCoreTileEntity.Look.GREEN;
            case 1 -> CrystalCoreTileEntity.Look.YELLOW;
            default -> CrystalCoreTileEntity.Look.ORANGE;
        };
    }

    CompoundTag writeNbt() {
        CompoundTag nbt = new CompoundTag();
        Adapters.BLOCK_POS.writeNbt(this.pos).ifPresent(tag -> nbt.m_128365_("pos", tag));
        // The enum name is stored lower-case, and readNbt upper-cases it back for valueOf.
        nbt.m_128359_("status", this.status.name().toLowerCase(Locale.ROOT));
        if (this.holder != null) {
            nbt.m_128362_("holder", this.holder);
        }
        if (this.grade != null) {
            nbt.m_128359_("grade", this.grade.name().toLowerCase(Locale.ROOT));
        }
        return nbt;
    }

    static LitCrystal readNbt(CompoundTag nbt) {
        BlockPos pos = Adapters.BLOCK_POS.readNbt(nbt.m_128423_("pos"))
                .orElseThrow(() -> new IllegalStateException("lit crystal without a position: " + nbt));
        // An unknown status name makes valueOf throw. The roll and cycle fields keep their
        // defaults, so a loaded crystal has gripRolled false.
        LitCrystal crystal = new LitCrystal(pos, Status.valueOf(nbt.m_128461_("status").toUpperCase(Locale.ROOT)));
        // holder and grade are optional, and an absent key reads back as null.
        crystal.holder = nbt.m_128403_("holder") ? nbt.m_128342_("holder") : null;
        crystal.grade = nbt.m_128425_("grade", 8)
                ? CrystalGrade.valueOf(nbt.m_128461_("grade").toUpperCase(Locale.ROOT)) : null;
        return crystal;
    }
}
