package selnenor.vault.core.event;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * One of the mod's events whose data is a Forge event: it listens on the Forge event bus (once per
 * priority, cancelled events included) and hands each Forge event to the listeners registered here
 * with the same priority, so mod listeners run in Forge's priority order and can cancel or change
 * the event as a Forge handler would.
 */
public class ForgeEvent<F extends net.minecraftforge.eventbus.api.Event> extends Event<ForgeEvent<F>, F> {

    private final Class<F> type;

    public ForgeEvent(Class<F> type) {
        this.type = type;

        for (EventPriority priority : EventPriority.values()) {
            MinecraftForge.EVENT_BUS.addListener(priority, true, type, event -> this.invoke(event, priority));
        }
    }

    protected ForgeEvent(ForgeEvent<F> parent) {
        super(parent);
        this.type = parent.type;
    }

    @Override
    public ForgeEvent<F> createChild() {
        return new ForgeEvent<>(this);
    }
}
