/*
 * Passes the contact between a player and a portal to listeners. invoke wraps the level, portal
 * position and server player in a Data with no setters and sends it through the inherited invoke.
 * in narrows listeners to a single level. The player is typed ServerPlayer, so listeners can use
 * server-side player methods without a cast.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Fired when a player stands in a vault portal.
 */
public class VaultPortalCollideEvent extends Event<VaultPortalCollideEvent, VaultPortalCollideEvent.Data> {

    public VaultPortalCollideEvent() {
    }

    protected VaultPortalCollideEvent(VaultPortalCollideEvent parent) {
        super(parent);
    }

    @Override
    public VaultPortalCollideEvent createChild() {
        // The child gets this event as its parent through the protected constructor.
        return new VaultPortalCollideEvent(this);
    }

    public Data invoke(Level world, BlockPos pos, ServerPlayer player) {
        return this.invoke(new Data(world, pos, player));
    }

    /**
     * Only collisions in the given world.
     */
    public VaultPortalCollideEvent in(Level world) {
        // Matches by reference to the Level object, not by dimension key.
        return this.filter(data -> data.getWorld() == world);
    }

    public static class Data {
        private final Level world;
        private final BlockPos pos;
        private final ServerPlayer player;

        public Data(Level world, BlockPos pos, ServerPlayer player) {
            this.world = world;
            this.pos = pos;
            this.player = player;
        }

        public Level getWorld() {
            return this.world;
        }

        public BlockPos getPos() {
            return this.pos;
        }

        public ServerPlayer getPlayer() {
            return this.player;
        }
    }
}
