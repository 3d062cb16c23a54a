/*
 * Tick timer for time trials that adds a time-to-beat field, saved to disk and sent to clients
 * from v1_41, and draws its text in gold while the logical time is still under that target.
 */
package selnenor.vault.core.vault.time;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;

import java.util.function.Supplier;

public class TimeTrialTimer extends TickTimer {

    public static final SupplierKey<TickClock> KEY = SupplierKey.of("time_trial_tick_timer", TickClock.class)
            .with(Version.v1_41, (Supplier<TickClock>) TimeTrialTimer::new);

    /**
     * Merges the inherited timer fields so they keep being saved and synced beside the new one.
     */
    public static final FieldRegistry FIELDS = TickTimer.FIELDS.merge(new FieldRegistry());
    public static final FieldKey<Integer> TIME_TO_BEAT = FieldKey.of("time_to_beat", Integer.class)
            .with(Version.v1_41, Adapters.INT, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    @Override
    protected int getTextColor(int time) {
        // A target of Integer.MAX_VALUE means no time to beat, so the parent colour applies.
        if (this.get(TIME_TO_BEAT) >= Integer.MAX_VALUE) {
            return super.getTextColor(time);
        }

        // With a logical time of 1200 and a target of 1500 the text is gold; at 1500 or more it
        // uses the parent colour.
        if (this.get(LOGICAL_TIME) < this.get(TIME_TO_BEAT)) {
            return 0xFFFFD700;
        }

        return super.getTextColor(time);
    }

    @Override
    public SupplierKey<TickClock> getKey() {
        return KEY;
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }
}
