/*
 * Hands the tick context of a monolith to listeners. invoke wraps the level, block state, position
 * and block entity in a Data with no setters and sends it through the inherited invoke. Because
 * the event fires on both sides, getWorld is how a listener tells whether it is running on the
 * client or on the server.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.block.entity.MonolithTileEntity;
import selnenor.vault.core.event.Event;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Fired every tick of a monolith block entity, on both sides.
 */
public class MonolithUpdateEvent extends Event<MonolithUpdateEvent, MonolithUpdateEvent.Data> {

    public MonolithUpdateEvent() {
    }

    protected MonolithUpdateEvent(MonolithUpdateEvent parent) {
        super(parent);
    }

    @Override
    public MonolithUpdateEvent createChild() {
        // The child is linked to this event as its parent through the protected constructor.
        return new MonolithUpdateEvent(this);
    }

    public Data invoke(Level world, BlockState state, BlockPos pos, MonolithTileEntity entity) {
        // A new Data is built for each tick, and no state carries over from one call to the next.
        return this.invoke(new Data(world, state, pos, entity));
    }

    public static class Data {
        private final Level world;
        private final BlockState state;
        private final BlockPos pos;
        private final MonolithTileEntity entity;

        public Data(Level world, BlockState state, BlockPos pos, MonolithTileEntity entity) {
            this.world = world;
            this.state = state;
            this.pos = pos;
            this.entity = entity;
        }

        public Level getWorld() {
            return this.world;
        }

        public BlockState getState() {
            return this.state;
        }

        public BlockPos getPos() {
            return this.pos;
        }

        public MonolithTileEntity getEntity() {
            return this.entity;
        }
    }
}
