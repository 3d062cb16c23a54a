/*
 * Describes one block-state change as an event whose Data carries the world, position, new state,
 * flags and the HEAD or RETURN point of the call. Callers fire it through invoke, which wraps the
 * five values in a Data and passes it to the inherited invoke. Subscribers narrow it with inWorld
 * and at, each of which hands a predicate to the inherited filter and returns a BlockSetEvent, so
 * the two can be chained.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Fired when a block state is set in a world: at HEAD before the change and at RETURN after it.
 */
public class BlockSetEvent extends Event<BlockSetEvent, BlockSetEvent.Data> {

    public BlockSetEvent() {
    }

    protected BlockSetEvent(BlockSetEvent parent) {
        super(parent);
    }

    @Override
    public BlockSetEvent createChild() {
        return new BlockSetEvent(this);
    }

    public Data invoke(LevelAccessor world, BlockPos pos, BlockState state, int flags, Type type) {
        return this.invoke(new Data(world, pos, state, flags, type));
    }

    /**
     * Only changes made in a loaded world, not in chunks being generated.
     */
    public BlockSetEvent inWorld() {
        // The test is on the runtime type: a LevelAccessor that is not a Level fails it, and a
        // null world fails too because instanceof is false for null.
        return this.filter(data -> data.getWorld() instanceof Level);
    }

    public BlockSetEvent at(Type type) {
        return this.filter(data -> data.getType() == type);
    }

    public enum Type {
        HEAD,
        RETURN
    }

    public static class Data {
        private final LevelAccessor world;
        private final BlockPos pos;
        private final BlockState state;
        /**
         * The flags are stored as the int the caller received and have no setter, so listeners can
         * read but not alter them.
         */
        private final int flags;
        private final Type type;

        public Data(LevelAccessor world, BlockPos pos, BlockState state, int flags, Type type) {
            this.world = world;
            this.pos = pos;
            this.state = state;
            this.flags = flags;
            this.type = type;
        }

        public LevelAccessor getWorld() {
            return this.world;
        }

        public BlockPos getPos() {
            return this.pos;
        }

        public BlockState getState() {
            return this.state;
        }

        public int getFlags() {
            return this.flags;
        }

        public Type getType() {
            return this.type;
        }
    }
}
