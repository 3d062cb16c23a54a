/*
 * Carries a break-speed calculation through the mod's listeners. invoke packs the player, state,
 * position and speed into a Data, runs every listener on that one object and returns it, so the
 * caller reads the final speed.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Fired when a player's speed at breaking a block is computed: listeners may change speed
 * (a negative speed stops the block from breaking).
 */
public class BlockBreakSpeedEvent extends Event<BlockBreakSpeedEvent, BlockBreakSpeedEvent.Data> {

    public BlockBreakSpeedEvent() {
    }

    protected BlockBreakSpeedEvent(BlockBreakSpeedEvent parent) {
        super(parent);
    }

    @Override
    public BlockBreakSpeedEvent createChild() {
        return new BlockBreakSpeedEvent(this);
    }

    /**
     * Makes a new Data for each call, so a speed set during one call never carries over to the
     * next.
     */
    public Data invoke(Player player, BlockState state, BlockPos pos, float speed) {
        return this.invoke(new Data(player, state, pos, speed));
    }

    public static class Data {
        private final Player player;
        private final BlockState state;
        private final BlockPos pos;
        /**
         * The only mutable field, so each listener sees the speed left by the ones before it; for
         * example, 8.0 halved and then doubled ends at 8.0.
         */
        private float speed;

        public Data(Player player, BlockState state, BlockPos pos, float speed) {
            this.player = player;
            this.state = state;
            this.pos = pos;
            this.speed = speed;
        }

        public Player getPlayer() {
            return this.player;
        }

        public BlockState getState() {
            return this.state;
        }

        public BlockPos getPos() {
            return this.pos;
        }

        public float getSpeed() {
            return this.speed;
        }

        public void setSpeed(float speed) {
            this.speed = speed;
        }
    }
}
