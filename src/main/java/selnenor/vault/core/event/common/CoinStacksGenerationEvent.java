package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;
import selnenor.vault.core.random.RandomSource;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Fired when a player breaks a coin pile and its coins are rolled: PRE before, POST with the
 * dropped coins in loot, which listeners may change.
 */
public class CoinStacksGenerationEvent extends Event<CoinStacksGenerationEvent, CoinStacksGenerationEvent.Data> {

    public CoinStacksGenerationEvent() {
    }

    protected CoinStacksGenerationEvent(CoinStacksGenerationEvent parent) {
        super(parent);
    }

    @Override
    public CoinStacksGenerationEvent createChild() {
        return new CoinStacksGenerationEvent(this);
    }

    public Data invoke(Player player, BlockState state, BlockPos pos, List<ItemStack> loot, RandomSource random, Phase phase) {
        return this.invoke(new Data(player, state, pos, loot, random, phase));
    }

    /**
     * Only data of the PRE phase, before the loot is rolled.
     */
    public CoinStacksGenerationEvent pre() {
        return this.filter(data -> data.getPhase() == Phase.PRE);
    }

    /**
     * Only data of the POST phase, with the rolled loot.
     */
    public CoinStacksGenerationEvent post() {
        return this.filter(data -> data.getPhase() == Phase.POST);
    }

    public enum Phase {
        PRE,
        POST
    }

    public static class Data {
        private final Player player;
        private final BlockState state;
        private final BlockPos pos;
        private final List<ItemStack> loot;
        private final RandomSource random;
        private final Phase phase;

        public Data(Player player, BlockState state, BlockPos pos, List<ItemStack> loot, RandomSource random, Phase phase) {
            this.player = player;
            this.state = state;
            this.pos = pos;
            this.loot = loot;
            this.random = random;
            this.phase = phase;
        }

        /** Loot is generated on the server, where every player is a ServerPlayer (null when none opened it). */
        public ServerPlayer getPlayer() {
            return (ServerPlayer) this.player;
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

        public RandomSource getRandom() {
            return this.random;
        }

        public Phase getPhase() {
            return this.phase;
        }
    }
}
