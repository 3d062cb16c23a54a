/*
 * Registers a stub Board with VaultTaskAttachments and joins a player into a fresh vault as
 * runner. It then marks the board's task done and moves the board's key from 1 to 2 before any
 * tick runs. After 20 host ticks the board must have received one completion carrying the row key
 * "row". The key field is state shared between the test and the board: the board hands out its
 * task only under key 1, and the finally block sets it to 0 before the runner is removed and the
 * world deleted.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.task.Task;
import selnenor.vault.task.board.VaultTaskAttachments;
import selnenor.vault.world.data.ServerVaults;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A task finished just before a board's attachment key changes is still reported to the board. */
class TaskBoardKeyChangeTest {

    /** A board that tracks one task for one player while its key is 1, and nothing under another key. */
    private static final class OneTaskBoard implements VaultTaskAttachments.Board {
        private final UUID playerId;
        private final VaultTaskAttachments.BoardTask task;
        private final List<String> completed = new ArrayList<>();
        /**
         * Key 1 offers the task and any other value offers none; the test moves it to 2, and
         * cleanup moves it to 0.
         */
        private int key = 1;

        private OneTaskBoard(UUID playerId, Task task) {
            this.playerId = playerId;
            this.task = new VaultTaskAttachments.BoardTask("row", task);
        }

        @Override
        public List<VaultTaskAttachments.BoardTask> getTasksToAttach(ServerPlayer player) {
            // Any other player, or this player once the key has left 1, gets an empty list.
            return player.m_142081_().equals(this.playerId) && this.key == 1 ? List.of(this.task) : List.of();
        }

        @Override
        public int getAttachmentKey(ServerPlayer player) {
            // Every player other than the tracked one gets key 0.
            return player.m_142081_().equals(this.playerId) ? this.key : 0;
        }

        @Override
        public void onTaskCompleted(ServerPlayer player, VaultTaskAttachments.BoardTask boardTask) {
            // Records the row key of each completion, so a duplicate report would add a second
            // "row" and fail the single-element equality.
            this.completed.add(boardTask.key());
        }

        @Override
        public void onVaultLeft(MinecraftServer server, UUID playerId) {
        }

        @Override
        public void onProgressChanged(ServerPlayer player) {
        }
    }

    @Test
    void aTaskDoneBeforeTheKeyChangesIsReported() {
        TestHost.get();
        ServerPlayer player = HostPlayers.join("board_keeper");
        // A one-element array lets the anonymous Task read a flag that the test flips after the
        // runner has attached.
        boolean[] done = {false};
        OneTaskBoard board = new OneTaskBoard(player.m_142081_(), new Task() {
            @Override
            public boolean isCompleted() {
                return done[0];
            }
        });
        VaultTaskAttachments.register(board);
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty(), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        Runner runner = new Runner();
        runner.set(Runner.ID, player.m_142081_());
        try {
            // The runner attaches while the task is unfinished and the key is 1, so the board's
            // task is in place before anything changes.
            vault.get(Vault.LISTENERS).add(world, vault, runner);
            done[0] = true;
            // Completion and the key change both happen before any tick, so the report can only
            // come from the check that also sees key 2.
            board.key = 2;
            // The next check (every 20 ticks) sees the changed key.
            for (int tick = 0; tick < 20; tick++) {
                TestHost.get().tick();
            }

            assertEquals(List.of("row"), board.completed);
        } finally {
            // Key 0 makes the board offer nothing before the runner leaves.
            board.key = 0;
            vault.get(Vault.LISTENERS).remove(world, vault, runner);
            // The END tick after markForDeletion gives ServerVaults a pass over the marked world
            // before the player leaves; the same pair closes the other vault tests.
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            HostPlayers.leave(player);
        }
    }
}
