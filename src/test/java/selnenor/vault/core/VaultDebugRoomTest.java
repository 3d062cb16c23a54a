/*
 * Creates a scavenger vault with ClassicInfiniteCrystalLayout(1) and the classic_vault_plain
 * theme. With the player at (70.5, 23, 76.5) in its world, the test runs the debug getRoom
 * command. The output must contain "Not in a room.", and the assertion message carries the full
 * output. The finally block returns the player to the saved home position, marks the world for
 * deletion and ticks the host once.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.layout.ClassicInfiniteCrystalLayout;
import selnenor.vault.item.crystal.objective.ScavengerCrystalObjective;
import selnenor.vault.item.crystal.theme.ValueCrystalTheme;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** /the_vault vault debug getRoom answers in a region that holds no room (a corner between tunnels) instead of failing. */
class VaultDebugRoomTest {

    @Test
    void getRoomBetweenTunnelsAnswers() {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = player.m_183503_();
        Vec3 at = player.m_20182_();
        // Layout and theme are fixed so the chosen coordinates land in the same spot between
        // tunnels on every run.
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(new ScavengerCrystalObjective())
                .setLayout(new ClassicInfiniteCrystalLayout(1)).setTheme(new ValueCrystalTheme(VaultMod.id("classic_vault_plain"))), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        try {
            player.m_8999_(world, 70.5, 23, 76.5, 0, 0);
            String out = TestHost.run("/the_vault vault debug getRoom");
            assertTrue(out.contains("Not in a room."), out);
        } finally {
            player.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            world.markForDeletion();
            // Unlike the other vault tests, a full host tick follows the deletion mark instead of
            // a direct ServerVaults END event.
            TestHost.get().tick();
        }
    }
}
