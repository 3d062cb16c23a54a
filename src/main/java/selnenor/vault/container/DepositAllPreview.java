package selnenor.vault.container;

import java.util.function.Consumer;
import java.util.function.LongSupplier;

import net.minecraft.world.inventory.DataSlot;

/**
 * A count of items worth depositing, recounted by the server and synced to the client
 * through two data slots holding its 16-bit halves.
 */
public final class DepositAllPreview {

    /** Ticks between recounts. */
    private static final int RECOUNT_TICKS = 10;

    /**
     * Data slots sync values as shorts, so the count travels as two 16-bit halves.
     */
    private static final int SYNCED_BITS = 16;
    private static final int SYNCED_MASK = (1 << SYNCED_BITS) - 1;

    private final DataSlot lowBits = DataSlot.m_39401_();
    private final DataSlot highBits = DataSlot.m_39401_();
    private boolean recountDue = true;
    private int ticksUntilRecount;

    /** Registers the two synced value slots; call from the menu constructor. */
    public void addTo(Consumer<DataSlot> addDataSlot) {
        addDataSlot.accept(this.lowBits);
        addDataSlot.accept(this.highBits);
    }

    /** Marks a recount as due; it runs on the next {@link #recountWhenDue} call. */
    public void recountSoon() {
        this.recountDue = true;
    }

    /** Server tick: recount when due or on cadence; results reach the client through the slot
     * synchronizer as ordinary data-slot deltas. */
    public void recountWhenDue(LongSupplier countInBag) {
        // The first call always recounts, since recountDue starts true. The countdown only runs
        // while no recount is due.
        if (!this.recountDue && --this.ticksUntilRecount > 0) {
            return;
        }
        this.recountDue = false;
        this.ticksUntilRecount = RECOUNT_TICKS;
        // Clamped so the long fits an int. For example, 70000 splits into low 4464 and high 1.
        int count = (int) Math.min(Integer.MAX_VALUE, countInBag.getAsLong());
        this.lowBits.m_6422_(count & SYNCED_MASK);
        this.highBits.m_6422_(count >>> SYNCED_BITS);
    }

    /** The synced count. */
    public int count() {
        // The masks drop the sign extension of each synced short: high 1 and low 4464 give back
        // 70000.
        return ((this.highBits.m_6501_() & SYNCED_MASK) << SYNCED_BITS) | (this.lowBits.m_6501_() & SYNCED_MASK);
    }

    /** Whether there is anything worth showing a readout for. */
    public boolean hasAnything() {
        return count() > 0;
    }
}
