/*
 * Carries a dungeon door opening to listeners once per phase. A caller builds a Data tagged PRE or
 * POST and hands it to the inherited invoke, and listeners attached through pre() or post() see
 * only Data of the matching phase. Lombok generates the getters and constructor of the immutable
 * Data.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.block.entity.DungeonDoorTileEntity;
import selnenor.vault.core.event.Event;

import lombok.AllArgsConstructor;
import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class DungeonRoomOpenEvent extends Event<DungeonRoomOpenEvent, DungeonRoomOpenEvent.Data> {
    public DungeonRoomOpenEvent() {}
    /**
     * Used by createChild, which passes this event in as the parent.
     */
    protected DungeonRoomOpenEvent(DungeonRoomOpenEvent parent) { super(parent); }

    @Override
    public DungeonRoomOpenEvent createChild() { return new DungeonRoomOpenEvent(this); }

    public Data invoke(Level level, Player player, BlockState state, BlockPos pos, DungeonDoorTileEntity te, DungeonDoorTileEntity.Difficulty difficulty, Phase phase) {
        return this.invoke(new Data(level, player, state, pos, te, difficulty, phase));
    }

    public DungeonRoomOpenEvent pre() {
        // Compares the phase with ==, so a Data with a null phase matches neither pre() nor
        // post().
        return this.filter(data -> data.getPhase() == Phase.PRE);
    }

    public DungeonRoomOpenEvent post() {
        return this.filter(data -> data.getPhase() == Phase.POST);
    }

    public enum Phase {
        PRE, POST
    }

    @Getter
    @AllArgsConstructor
    public static class Data {
        private final Level level;
        private final Player player;
        private final BlockState state;
        private final BlockPos pos;
        private final DungeonDoorTileEntity tileEntity;
        private final DungeonDoorTileEntity.Difficulty difficulty;
        private final Phase phase;
    }
}
