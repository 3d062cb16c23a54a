package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;

import net.minecraft.world.level.Level;

/**
 * Fired when a grid gateway refreshes what it shows, so the vault's objective can tell it how
 * many bingos are completed.
 */
public class GridGatewayUpdateEvent extends Event<GridGatewayUpdateEvent, GridGatewayUpdateEvent.Data> {

    public GridGatewayUpdateEvent() {
    }

    protected GridGatewayUpdateEvent(GridGatewayUpdateEvent parent) {
        super(parent);
    }

    @Override
    public GridGatewayUpdateEvent createChild() {
        return new GridGatewayUpdateEvent(this);
    }

    public Data invoke(Level level, Gateway entity) {
        return this.invoke(new Data(level, entity));
    }

    /**
     * The gateway's side of the update.
     */
    public interface Gateway {
        void setCompletedBingos(int completedBingos);
    }

    public static class Data {
        private final Level level;
        private final Gateway entity;

        public Data(Level level, Gateway entity) {
            this.level = level;
            this.entity = entity;
        }

        public Level getLevel() {
            return this.level;
        }

        public Gateway getEntity() {
            return this.entity;
        }
    }
}
