/*
 * Event for a completed challenge room. It carries the vault, server level, participating player
 * UUIDs, challenge manager, controller position and room zone. invoke packs the six values into
 * Data and returns the parent Event's invoke result. Its parent constructor is public, as in
 * ChallengeRoomFailEvent, rather than protected as in the other events.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.challenge.base.ChallengeManager;
import selnenor.vault.core.world.storage.BlockCuboid;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class ChallengeRoomCompleteEvent extends Event<ChallengeRoomCompleteEvent, ChallengeRoomCompleteEvent.Data> {
    public ChallengeRoomCompleteEvent() {
    }

    public ChallengeRoomCompleteEvent(ChallengeRoomCompleteEvent parent) {
        super(parent);
    }

    @Override
    public ChallengeRoomCompleteEvent createChild() {
        return new ChallengeRoomCompleteEvent(this);
    }

    public Data invoke(Vault vault, ServerLevel world, Set<UUID> players, ChallengeManager manager, BlockPos controllerPos, BlockCuboid zone) {
        return this.invoke(new Data(vault, world, players, manager, controllerPos, zone));
    }

    public static class Data {
        private final Vault vault;
        /**
         * Holds the constructor's world argument, which getVirtualWorld returns.
         */
        private final ServerLevel virtualWorld;
        /**
         * Stores the caller's set itself, not a copy, so changes made through getPlayers reach the
         * caller's set.
         */
        private final Set<UUID> players;
        private final ChallengeManager manager;
        private final BlockPos controllerPos;
        private final BlockCuboid zone;

        public Data(Vault vault, ServerLevel world, Set<UUID> players, ChallengeManager manager, BlockPos controllerPos, BlockCuboid zone) {
            this.vault = vault;
            this.virtualWorld = world;
            this.players = players;
            this.manager = manager;
            this.controllerPos = controllerPos;
            this.zone = zone;
        }

        public BlockCuboid getZone() {
            return this.zone;
        }

        public Set<UUID> getPlayers() {
            return this.players;
        }

        public ChallengeManager getManager() {
            return this.manager;
        }

        public BlockPos getControllerPos() {
            return this.controllerPos;
        }

        public Vault getVault() {
            return this.vault;
        }

        public ServerLevel getVirtualWorld() {
            return this.virtualWorld;
        }
    }
}
