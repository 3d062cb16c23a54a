/*
 * Passes a pandora break to listeners through a Data they can edit. Level and random are fixed,
 * while player, position and action have setters, so a listener can swap the action and the caller
 * sees the change in the Data that invoke returns.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.pandora.PandoraAction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class PandoraBreakEvent extends Event<PandoraBreakEvent, PandoraBreakEvent.Data> {

    public PandoraBreakEvent() {
    }

    protected PandoraBreakEvent(PandoraBreakEvent parent) {
        super(parent);
    }

    @Override
    public PandoraBreakEvent createChild() {
        return new PandoraBreakEvent(this);
    }

    public Data invoke(Level level, Player player, BlockPos pos, PandoraAction<?> action, RandomSource random) {
        return this.invoke(new Data(level, player, pos, action, random));
    }

    public static class Data {
        private final Level level;
        /**
         * Mutable through setPlayer; the level above is final and has no setter.
         */
        private Player player;
        private BlockPos pos;
        private PandoraAction<?> action;
        private RandomSource random;

        public Data(Level level, Player player, BlockPos pos, PandoraAction<?> action, RandomSource random) {
            this.level = level;
            this.player = player;
            this.pos = pos;
            this.action = action;
            this.random = random;
        }

        public Level getLevel() {
            return level;
        }

        public Player getPlayer() {
            return player;
        }

        public void setPlayer(Player player) {
            this.player = player;
        }

        public BlockPos getPos() {
            return pos;
        }

        public void setPos(BlockPos pos) {
            this.pos = pos;
        }

        public PandoraAction<?> getAction() {
            return action;
        }

        /**
         * The parameter is named config, but it replaces the value that getAction returns.
         */
        public void setAction(PandoraAction<?> config) {
            this.action = config;
        }

        /**
         * There is no setter, so every listener draws from the same random source the caller
         * passed in.
         */
        public RandomSource getRandom() {
            return random;
        }
    }
}
