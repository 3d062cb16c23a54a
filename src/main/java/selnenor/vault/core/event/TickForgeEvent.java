package selnenor.vault.core.event;

import net.minecraftforge.event.TickEvent;

/**
 * A Forge tick event (server, player, client ...) that can be narrowed to the START or END phase.
 */
public class TickForgeEvent<F extends TickEvent> extends ForgeEvent<F> {

    public TickForgeEvent(Class<F> type) {
        super(type);
    }

    protected TickForgeEvent(TickForgeEvent<F> parent) {
        super(parent);
    }

    @Override
    public TickForgeEvent<F> createChild() {
        return new TickForgeEvent<>(this);
    }

    public TickForgeEvent<F> at(TickEvent.Phase phase) {
        return (TickForgeEvent<F>) this.filter(event -> event.phase == phase);
    }
}
