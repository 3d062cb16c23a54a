/*
 * Puts a joined player into a new vault as a runner and moves him into its world. It gives him one
 * penalty stack with a vault switch marked at the vault world's game time. The compass penalty is
 * then reapplied, so his max health drops below 20. Removing the runner from the vault's listeners
 * must bring max health back to 20 and clear both the stacks and the switch mark. Cleanup deletes
 * the vault world, posts one tick-end event and removes the player.
 */
package selnenor.vault.item;

import selnenor.vault.TestHost;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.network.message.ServerboundCompassModeSelectMessage;
import selnenor.vault.world.data.ServerVaults;
import selnenor.vault.world.data.VaultPlayerCompassData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Job 7: the max-health cost of switching compass modes in a vault ends when the player leaves the vault. */
class CompassPenaltyLeaveTest {

    @Test
    void leavingTheVaultDropsTheCompassPenalty() {
        TestHost.get();
        ServerPlayer player = HostPlayers.join("compass_leaver");
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty(), TestHost.get().getPlayer());
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        try {
            Runner runner = new Runner();
            runner.set(Runner.ID, player.m_142081_());
            vault.get(Vault.LISTENERS).add(world, vault, runner);
            // He is inside the vault world when the penalty is applied, so the leave below has a
            // vault to leave.
            player.m_8999_(world, 0.5, 80, 0.5, 0, 0);

            VaultPlayerCompassData data = VaultPlayerCompassData.get();
            VaultPlayerCompassData.CompassInfo info = data.get(player.m_142081_());
            info.incrementPenaltyStacks();
            // The switch is stamped with the vault world's game time, not the overworld's.
            info.markVaultSwitch(world.m_46467_());
            data.saveToPlayer(player, info);
            ServerboundCompassModeSelectMessage.reapplyCompassModePenalty(player);
            assertTrue(player.m_21233_() < 20.0F);

            vault.get(Vault.LISTENERS).remove(world, vault, runner);
            // A tolerance of 0.0001 absorbs float rounding in the restored max health.
            assertEquals(20.0F, player.m_21233_(), 1.0E-4F);
            assertEquals(0, data.get(player.m_142081_()).getPenaltyStacks());
            assertFalse(data.get(player.m_142081_()).hasSwitchedInVault());
        } finally {
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            HostPlayers.leave(player);
        }
    }
}
