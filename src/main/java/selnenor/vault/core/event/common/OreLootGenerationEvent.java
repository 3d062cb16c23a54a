/*
 * Lets listeners change the drops of an ore. invoke wraps the level, player, block state, position
 * and drop list in a Data and passes it to the inherited invoke. Every field is final, but the
 * list is the caller's own object. Changes that listeners make to its contents are therefore what
 * the caller sees afterwards.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Fired when an ore is mined and its drops are known: listeners may change the drops in loot.
 * The player may be null when no player broke the block.
 */
public class OreLootGenerationEvent extends Event<OreLootGenerationEvent, OreLootGenerationEvent.Data> {

    public OreLootGenerationEvent() {
    }

    protected OreLootGenerationEvent(OreLootGenerationEvent parent) {
        super(parent);
    }

    @Override
    public OreLootGenerationEvent createChild() {
        // Builds a child with this event as its parent, through the protected constructor.
        return new OreLootGenerationEvent(this);
    }

    public Data invoke(Level world, Player player, BlockState state, BlockPos pos, List<ItemStack> loot) {
        return this.invoke(new Data(world, player, state, pos, loot));
    }

    public static class Data {
        private final Level world;
        private final Player player;
        private final BlockState state;
        private final BlockPos pos;
        /**
         * Only the reference is final: stacks can still be added or removed, and clear() empties
         * the caller's list as well.
         */
        private final List<ItemStack> loot;

        public Data(Level world, Player player, BlockState state, BlockPos pos, List<ItemStack> loot) {
            this.world = world;
            this.player = player;
            this.state = state;
            this.pos = pos;
            this.loot = loot;
        }

        public Level getWorld() {
            return this.world;
        }

        /**
         * Can be null, so a listener must check before reaching into player data such as the
         * inventory.
         */
        public Player getPlayer() {
            return this.player;
        }

        public BlockState getState() {
            return this.state;
        }

        public BlockPos getPos() {
            return this.pos;
        }

        public List<ItemStack> getLoot() {
            return this.loot;
        }
    }
}
