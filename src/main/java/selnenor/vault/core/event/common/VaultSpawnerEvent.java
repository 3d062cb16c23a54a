package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Fired when a vault spawner finishes spawning its mobs (DONE_SPAWNING) and when every mob it
 * spawned is gone (CLEARED). group is the spawner's mob group, and blockStays tells whether the
 * spawner block remains after it is done.
 */
public class VaultSpawnerEvent extends Event<VaultSpawnerEvent, VaultSpawnerEvent.Data> {
    public VaultSpawnerEvent() {
    }

    protected VaultSpawnerEvent(VaultSpawnerEvent parent) {
        super(parent);
    }

    @Override
    public VaultSpawnerEvent createChild() {
        return new VaultSpawnerEvent(this);
    }

    public Data invoke(ServerLevel world, BlockPos spawner, String group, Phase phase, int mobsSpawned, int mobsAlive, boolean blockStays) {
        return this.invoke(new Data(world, spawner, group, phase, mobsSpawned, mobsAlive, blockStays));
    }

    public VaultSpawnerEvent at(Phase phase) {
        return this.filter(data -> data.phase() == phase);
    }

    public enum Phase {
        DONE_SPAWNING,
        CLEARED
    }

    public record Data(ServerLevel world, BlockPos spawner, String group, Phase phase, int mobsSpawned, int mobsAlive, boolean blockStays) {
    }
}
