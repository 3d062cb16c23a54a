/*
 * Starts a vault run with the host player as runner, ticks it once, and saves. It then finds the
 * run's snapshot file through the manifest that VaultSnapshots writes, deletes that file and
 * reloads the manifest. Removing the runner and ticking ServerVaults ends the run, after which
 * VaultSnapshots must return a snapshot for the vault id and that snapshot must have an end.
 */
package selnenor.vault.worlddata;

import selnenor.vault.TestHost;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.world.data.ServerVaults;
import selnenor.vault.world.data.VaultSnapshots;

import java.io.File;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A run whose start snapshot file was lost is rebuilt at its end, and the rebuilt snapshot can be read. */
class LostSnapshotTest {

    @Test
    void aRunWhoseSnapshotFileWasLostStillHasItsSnapshotAfterTheEnd() {
        ServerPlayer player = TestHost.get().getPlayer();
        MinecraftServer server = player.m_20194_();
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty(), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        Runner runner = new Runner();
        // The runner is keyed by the player's uuid and added as a listener, so the vault counts
        // the player as taking part.
        runner.set(Runner.ID, player.m_142081_());
        vault.get(Vault.LISTENERS).add(world, vault, runner);
        player.m_8999_(world, 0.5, 80, 0.5, 0, 0);
        // One server tick of the vault runs before the save, so the run exists when its snapshot
        // reference is written.
        vault.tickServer(world);
        UUID id = vault.get(Vault.ID);

        // Saved, then the run's snapshot file goes missing and the data is read back from the manifest.
        server.m_129783_().m_8895_().m_78151_();
        VaultSnapshots snapshots = VaultSnapshots.get(server);
        CompoundTag manifest = snapshots.m_7176_(new CompoundTag());
        // Type 10 is the NBT compound type, so every entry is read as a compound that pairs a
        // VaultId with a FileId; only the entry for this run is touched.
        for (Tag entry : manifest.m_128437_("snapshot_refs", 10)) {
            if (((CompoundTag) entry).m_128342_("VaultId").equals(id)) {
                UUID fileId = ((CompoundTag) entry).m_128342_("FileId");
                // The file sits at <world>/data/vault_snapshots/<FileId>.dat; assertTrue on delete
                // fails the test if that file was never written.
                File file = server.m_129843_(LevelResource.f_78182_).resolve("data").resolve("vault_snapshots").resolve(fileId + ".dat").toFile();
                assertTrue(file.delete());
            }
        }
        // The manifest is loaded again with the file gone, so the snapshots now name a run whose
        // file cannot be read.
        snapshots.load(manifest);

        vault.get(Vault.LISTENERS).remove(world, vault, runner);
        // After the runner is removed, this tick is where the run ends and its snapshot must be
        // rebuilt.
        ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));

        assertNotNull(VaultSnapshots.get(id), "the rebuilt snapshot is read back");
        assertNotNull(VaultSnapshots.get(id).getEnd());
    }
}
