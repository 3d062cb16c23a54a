/*
 * Event for a failed challenge room, carrying the same six values as the completion event. invoke
 * packs them into Data and returns the parent Event's invoke result. Lombok @Getter generates
 * every Data accessor, including getVirtualWorld for the level argument.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.challenge.base.ChallengeManager;
import selnenor.vault.core.world.storage.BlockCuboid;

import java.util.Set;
import java.util.UUID;

import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class ChallengeRoomFailEvent extends Event<ChallengeRoomFailEvent, ChallengeRoomFailEvent.Data> {
    public ChallengeRoomFailEvent() {
    }

    public ChallengeRoomFailEvent(ChallengeRoomFailEvent parent) {
        super(parent);
    }

    @Override
    public ChallengeRoomFailEvent createChild() {
        return new ChallengeRoomFailEvent(this);
    }

    public Data invoke(Vault vault, ServerLevel world, Set<UUID> players, ChallengeManager manager, BlockPos controllerPos, BlockCuboid zone) {
        return this.invoke(new Data(vault, world, players, manager, controllerPos, zone));
    }

    public static class Data {
        @Getter
        private final Vault vault;
        /**
         * Receives the constructor's world argument. The players field below keeps the caller's
         * own set rather than a copy.
         */
        @Getter
        private final ServerLevel virtualWorld;
        @Getter
        private final Set<UUID> players;
        @Getter
        private final ChallengeManager manager;
        @Getter
        private final BlockPos controllerPos;
        @Getter
        private final BlockCuboid zone;

        public Data(Vault vault, ServerLevel world, Set<UUID> players, ChallengeManager manager, BlockPos controllerPos, BlockCuboid zone) {
            this.vault = vault;
            this.virtualWorld = world;
            this.players = players;
            this.manager = manager;
            this.controllerPos = controllerPos;
            this.zone = zone;
        }
    }
}
