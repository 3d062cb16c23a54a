/*
 * A clock that counts up. On each running tick, TickClock.tickServer passes the display time
 * through tickTime, and hasRunOut tells it when LIMIT is reached, so that the run-out is handled
 * once. Without LIMIT the stopwatch never runs out.
 */
package selnenor.vault.core.vault.time;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;

import java.util.function.Supplier;

/**
 * Counts the time spent upwards. With a LIMIT the time is up when it gets there, and its last
 * minute before the limit shows in red.
 */
public class TickStopwatch extends TickClock {
    public static final SupplierKey<TickClock> KEY = SupplierKey.of("tick_stopwatch", TickClock.class)
            .with(Version.v1_0, (Supplier<TickClock>) TickStopwatch::new);

    /**
     * Merging the base registry stores LIMIT alongside the shared clock fields.
     */
    public static final FieldRegistry FIELDS = TickClock.FIELDS.merge(new FieldRegistry());

    public static final FieldKey<Integer> LIMIT = FieldKey.of("limit", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public TickStopwatch() {
    }

    @Override
    public SupplierKey<TickClock> getKey() {
        return KEY;
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    @Override
    protected int tickTime(int time) {
        // The count stops at the limit: with LIMIT 1200, time 1199 becomes 1200 and then stays
        // there.
        return this.has(LIMIT) ? Math.min(time + 1, this.get(LIMIT)) : time + 1;
    }

    @Override
    protected boolean hasRunOut() {
        return this.has(LIMIT) && this.get(DISPLAY_TIME) >= this.get(LIMIT);
    }

    @Override
    protected int getTextColor(int time) {
        // With LIMIT 6000, time 4900 leaves 1100 ticks (under 1200), so the time shows red; a time
        // past the limit also shows red.
        return this.has(LIMIT) && this.get(LIMIT) - time < 20 * 60 ? 0xFFFF5555 : super.getTextColor(time);
    }
}
