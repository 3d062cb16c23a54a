/*
 * Models a player's block use as an event whose Data holds the world, player, hand, hit, position,
 * state, phase and an InteractionResult that listeners may replace. invoke packs these into a
 * Data, runs the inherited invoke and returns a Data from which the caller reads the result. in,
 * at and of each narrow subscribers by passing a predicate to the inherited filter, and since each
 * returns a BlockUseEvent they can be chained.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Fired when a player uses (right-clicks) a block, at HEAD before the block reacts. A listener
 * that sets a result consumes the use, and the block does not react itself.
 */
public class BlockUseEvent extends Event<BlockUseEvent, BlockUseEvent.Data> {

    public BlockUseEvent() {
    }

    protected BlockUseEvent(BlockUseEvent parent) {
        super(parent);
    }

    @Override
    public BlockUseEvent createChild() {
        return new BlockUseEvent(this);
    }

    /**
     * result is the starting value; a listener that calls setResult replaces it, and the caller
     * reads the outcome back from the returned Data.
     */
    public Data invoke(Level world, Player player, InteractionHand hand, BlockHitResult hit, BlockPos pos, BlockState state, Phase phase, InteractionResult result) {
        return this.invoke(new Data(world, player, hand, hit, pos, state, phase, result));
    }

    /**
     * Only uses in the given world.
     */
    public BlockUseEvent in(Level world) {
        // Matches by reference, not equals, so only that exact Level instance passes.
        return this.filter(data -> data.getWorld() == world);
    }

    public BlockUseEvent at(Phase phase) {
        return this.filter(data -> data.getPhase() == phase);
    }

    /**
     * Only uses of the given block.
     */
    public BlockUseEvent of(Block block) {
        // Compares the result of m_60734_ on the used state with block by identity, so only that
        // exact Block instance passes.
        return this.filter(data -> data.getState().m_60734_() == block);
    }

    public enum Phase {
        HEAD,
        RETURN
    }

    public static class Data {
        private final Level world;
        private final Player player;
        private final InteractionHand hand;
        private final BlockHitResult hit;
        private final BlockPos pos;
        private final BlockState state;
        private final Phase phase;
        /**
         * The only non-final field of Data, changed through setResult while listeners run.
         */
        private InteractionResult result;

        public Data(Level world, Player player, InteractionHand hand, BlockHitResult hit, BlockPos pos, BlockState state, Phase phase, InteractionResult result) {
            this.world = world;
            this.player = player;
            this.hand = hand;
            this.hit = hit;
            this.pos = pos;
            this.state = state;
            this.phase = phase;
            this.result = result;
        }

        public Level getWorld() {
            return this.world;
        }

        public Player getPlayer() {
            return this.player;
        }

        public InteractionHand getHand() {
            return this.hand;
        }

        public BlockHitResult getHit() {
            return this.hit;
        }

        public BlockPos getPos() {
            return this.pos;
        }

        public BlockState getState() {
            return this.state;
        }

        public Phase getPhase() {
            return this.phase;
        }

        public InteractionResult getResult() {
            return this.result;
        }

        public void setResult(InteractionResult result) {
            this.result = result;
        }
    }
}
