package selnenor.vault.core.vault.time;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;

import java.util.function.Supplier;

/**
 * A countdown: the display time is the time left and falls by one each running tick; at zero the
 * time is up. The last minute shows in red.
 */
public class TickTimer extends TickClock {
    public static final SupplierKey<TickClock> KEY = SupplierKey.of("tick_timer", TickClock.class)
            .with(Version.v1_0, (Supplier<TickClock>) TickTimer::new);

    public static final FieldRegistry FIELDS = TickClock.FIELDS.merge(new FieldRegistry());

    public TickTimer() {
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
        return Math.max(time - 1, 0);
    }

    @Override
    protected boolean hasRunOut() {
        return this.get(DISPLAY_TIME) <= 0;
    }

    @Override
    protected int getTextColor(int time) {
        return time < 20 * 60 ? 0xFFFF5555 : super.getTextColor(time);
    }
}
