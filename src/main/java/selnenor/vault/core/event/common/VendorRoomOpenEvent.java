/*
 * Carries a world, a player and a block position through the shared event base. invoke packs the
 * three into an immutable Data, hands it to the inherited invoke and returns the Data that comes
 * back; createChild makes an event tied to this one as its parent.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Fired when a player opens the door of a vendor room.
 */
public class VendorRoomOpenEvent extends Event<VendorRoomOpenEvent, VendorRoomOpenEvent.Data> {

    public VendorRoomOpenEvent() {
    }

    protected VendorRoomOpenEvent(VendorRoomOpenEvent parent) {
        super(parent);
    }

    @Override
    public VendorRoomOpenEvent createChild() {
        // Passing this links the new child to this event through the base constructor.
        return new VendorRoomOpenEvent(this);
    }

    public Data invoke(Level world, Player player, BlockPos pos) {
        return this.invoke(new Data(world, player, pos));
    }

    /**
     * Every field is final and set only in the constructor, so listeners all read the same
     * unchanging values.
     */
    public static class Data {
        private final Level world;
        private final Player player;
        private final BlockPos pos;

        public Data(Level world, Player player, BlockPos pos) {
            this.world = world;
            this.player = player;
            this.pos = pos;
        }

        public Level getWorld() {
            return this.world;
        }

        public Player getPlayer() {
            return this.player;
        }

        public BlockPos getPos() {
            return this.pos;
        }
    }
}
