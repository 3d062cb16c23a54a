/*
 * Checks three server-side paths. First, a Vault's Sync message is encoded into a byte buffer and
 * decoded into a client copy. Second, a contributions map's diff is written to a bit buffer and
 * read back. Third, challenge-room completion events must reach only the objective source
 * registered for the matching world. receive is the shared round trip, and it resets the server's
 * diff after each send, so every later DIFF carries only changes made since.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.core.data.sync.SyncMode;
import selnenor.vault.core.data.sync.context.SyncContext;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.net.ArrayBitBuffer;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.ElixirObjective;
import selnenor.vault.core.vault.objective.GreedRushObjective;
import selnenor.vault.core.vault.objective.source.ObjectiveSources;
import selnenor.vault.core.vault.time.TickClock;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.item.crystal.objective.GreedRushCrystalObjective;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.network.message.VaultMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** Keeping clients' copies of a vault up to date, and forwarding world events to one vault's objectives. */
class VaultSyncAndEventsTest {

    @BeforeAll
    static void start() {
        // Called only so the shared host exists before any test runs; the result is unused.
        TestHost.get();
    }

    /** What a client holds after the server's Sync message went over the wire. */
    static Vault receive(Vault server, Vault client, SyncMode mode) {
        // Unpooled heap buffer: encode writes the whole message into it and decode reads it back
        // from the start, with no network in between.
        FriendlyByteBuf wire = new FriendlyByteBuf(Unpooled.buffer());
        VaultMessage.Sync.encode(new VaultMessage.Sync(TestHost.get().getPlayer(), server, mode), wire);
        // getUpdatedVault applies the decoded data to the given client copy, and what it returns
        // is what the caller gets.
        Vault updated = VaultMessage.Sync.decode(wire).getUpdatedVault(client);
        // The reset comes after the send, so the server's next diff holds only changes made after
        // this call.
        server.resetDiff();
        return updated;
    }

    @Test
    void diffSyncsBringTheClientsCopyUpToDate() {
        try (VaultRuns.Run run = VaultRuns.open(new GreedRushCrystalObjective(1))) {
            Vault vault = run.vault();
            // Three ticks pass before the FULL sync, which goes into a fresh, empty Vault.
            run.tick(3);
            Vault client = receive(vault, new Vault(), SyncMode.FULL);
            assertEquals(vault.get(Vault.ID), client.get(Vault.ID));
            assertEquals(vault.get(Vault.CLOCK).get(TickClock.DISPLAY_TIME), client.get(Vault.CLOCK).get(TickClock.DISPLAY_TIME));

            vault.set(Vault.SIGIL, "marked");
            vault.get(Vault.CLOCK).set(TickClock.DISPLAY_TIME, 1234);
            GreedRushObjective greed = GreedRushObjective.findInVault(vault).orElseThrow();
            // Progress equal to the current bar's target plus 5 overshoots one bar, so the client
            // must show 1 completed bar and the same bar position as the server.
            greed.addProgressFromCommand(run.world(), vault, TestHost.get().getPlayer(), greed.getBarPosition(vault).target() + 5);
            client = receive(vault, client, SyncMode.DIFF_TREE);

            assertEquals("marked", client.get(Vault.SIGIL));
            assertEquals(1234, client.get(Vault.CLOCK).get(TickClock.DISPLAY_TIME));
            assertEquals(1, GreedRushObjective.getCompletedBars(client));
            assertEquals(greed.getBarPosition(vault), GreedRushObjective.findInVault(client).orElseThrow().getBarPosition(client));

            // Setting null clears the field, and the plain DIFF mode must carry that removal.
            vault.set(Vault.SIGIL, null);
            client = receive(vault, client, SyncMode.DIFF);
            assertFalse(client.has(Vault.SIGIL), "a cleared field is cleared on the client");
        }
    }

    // A map changed through its views, not put or remove, still goes out whole with the next diff.
    @Test
    void aMapChangedThroughItsViewsReachesTheClientWithTheDiff() {
        // Fixed ids with low bits 1 and 2, so the map's keys are the same on every run.
        UUID first = new UUID(0L, 1L);
        UUID second = new UUID(0L, 2L);
        SyncContext context = new SyncContext(Version.latest());
        ElixirObjective.Contributions server = new ElixirObjective.Contributions();
        server.put(first, 1);
        server.put(second, 2);
        ArrayBitBuffer full = ArrayBitBuffer.empty();
        server.write(full, context);
        // The client copy is read from the long array of the full write, starting at offset 0.
        ElixirObjective.Contributions client = new ElixirObjective.Contributions().read(ArrayBitBuffer.backing(full.toLongArray(), 0), context);
        server.resetDiff();

        // After first is removed only second is left, so the iterator's first entry is second's,
        // and its value becomes 5.
        server.keySet().remove(first);
        server.entrySet().iterator().next().setValue(5);
        ArrayBitBuffer diff = ArrayBitBuffer.empty();
        server.writeDiff(diff, context);
        client.readDiff(ArrayBitBuffer.backing(diff.toLongArray(), 0), context);

        // The client must equal {second=5}, so both the removal and the new value came over in the
        // diff.
        assertEquals(Map.of(second, 5), client);
    }

    @Test
    void objectiveSourcesForwardOnlyTheirVaultsRoomCompletions() {
        try (VaultRuns.Run mine = VaultRuns.open(new MonolithCrystalObjective());
             VaultRuns.Run other = VaultRuns.open(new MonolithCrystalObjective())) {
            Object owner = new Object();
            List<Vec3> hits = new ArrayList<>();
            // Registered under owner for mine's world only; the filter accepts every player, and
            // each hit records the position it is handed.
            ObjectiveSources.onChallengeRoomCompleted(owner, mine.world(), player -> true, (player, pos) -> hits.add(pos));
            Set<java.util.UUID> players = Set.of(TestHost.get().getPlayer().m_142081_());
            BlockPos controller = new BlockPos(5, 60, 5);
            BlockCuboid zone = BlockCuboid.of(controller);

            // The same event, players and controller, but in the other run's world: nothing may be
            // forwarded.
            CommonEvents.CHALLENGE_ROOM_COMPLETE.invoke(other.vault(), other.world(), players, null, controller, zone);
            assertEquals(List.of(), hits);

            CommonEvents.CHALLENGE_ROOM_COMPLETE.invoke(mine.vault(), mine.world(), players, null, controller, zone);
            // Exactly one hit, at Vec3.m_82512_ of the controller's m_7494_ position.
            assertEquals(List.of(Vec3.m_82512_(controller.m_7494_())), hits);

            // After release under the same owner, a matching event adds nothing, so the size stays
            // 1.
            ObjectiveSources.release(owner);
            CommonEvents.CHALLENGE_ROOM_COMPLETE.invoke(mine.vault(), mine.world(), players, null, controller, zone);
            assertEquals(1, hits.size());
        }
    }
}
