/*
 * Checks the logout inventory backup from capture to restore. A joined player with an item in slot
 * 4 leaves, and exactly one logout backup is then listed for them. Saving the server level's data
 * writes it as a .dat file in a folder named by the player's UUID. Applying the newest snapshot to
 * the same name joining again puts the item back in slot 4.
 */
package selnenor.vault.world;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.init.ModItems;
import selnenor.vault.world.data.InventoryBackupKind;
import selnenor.vault.world.data.InventoryBackups;
import selnenor.vault.world.data.InventorySnapshot;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Inventory backups: a logout is backed up, written to its own file and can be given back. */
class InventoryBackupsTest {

    @Test
    void aLogoutBackupIsWrittenAndRestoresTheInventory() {
        MinecraftServer server = TestHost.get().getServer();
        ServerPlayer leaver = HostPlayers.join("Backer");
        leaver.m_150109_().m_6836_(4, new ItemStack(ModItems.INSCRIPTION));
        HostPlayers.leave(leaver);

        InventoryBackups backups = InventoryBackups.get(server);
        List<Integer> timestamps = backups.getTimestamps(InventoryBackupKind.LOGOUT, leaver.m_142081_());
        // The single timestamp also names the file checked below, as logout-<timestamp>.dat.
        assertEquals(1, timestamps.size());
        // Saving writes the backup to its file; reading it back comes from disk.
        server.m_129783_().m_8895_().m_78151_();
        assertTrue(server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_).resolve("data")
                .resolve("the_vault_inventory_backups").resolve(leaver.m_142081_().toString())
                .resolve("logout-" + timestamps.get(0) + ".dat").toFile().isFile());
        InventorySnapshot snapshot = backups.getNewest(InventoryBackupKind.LOGOUT, leaver.m_142081_()).orElseThrow();

        ServerPlayer back = HostPlayers.join("Backer");
        try {
            // The inventory is cleared first, so an item found in slot 4 can only come from the
            // snapshot.
            back.m_150109_().m_6211_();
            assertTrue(snapshot.apply(back));
            assertTrue(back.m_150109_().m_8020_(4).m_150930_(ModItems.INSCRIPTION));
        } finally {
            HostPlayers.leave(back);
        }
    }
}
