/*
 * Tells listeners that a player used a pylon at a position, passing the level and the pylon's buff
 * config in an immutable Data, which invoke returns.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;
import selnenor.vault.core.vault.pylon.PylonBuff;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class UsePylonEvent extends Event<UsePylonEvent, UsePylonEvent.Data> {

    public UsePylonEvent() {
    }

    protected UsePylonEvent(UsePylonEvent parent) {
        super(parent);
    }

    @Override
    public UsePylonEvent createChild() {
        return new UsePylonEvent(this);
    }

    public Data invoke(Level level, Player player, BlockPos pos, PylonBuff.Config<?> pylonBuffConfig) {
        // Each call builds its own Data for the inherited invoke.
        return this.invoke(new Data(level, player, pos, pylonBuffConfig));
    }

    public static class Data {
        private final Level level;
        private final Player player;
        private final BlockPos pos;
        /**
         * Typed PylonBuff.Config<?>, so any buff config fits; a listener that needs the concrete
         * type has to check or cast it.
         */
        private final PylonBuff.Config<?> pylonBuffConfig;

        public Data(Level level, Player player, BlockPos pos, PylonBuff.Config<?> pylonBuffConfig) {
            this.level = level;
            this.player = player;
            this.pos = pos;
            this.pylonBuffConfig = pylonBuffConfig;
        }

        public Level getLevel() {
            return level;
        }

        public Player getPlayer() {
            return player;
        }

        public BlockPos getPos() {
            return pos;
        }

        public PylonBuff.Config<?> getPylonBuffConfig() {
            return pylonBuffConfig;
        }
    }
}
