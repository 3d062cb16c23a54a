/*
 * Checks that claiming a finished vault's rewards through the exit-screen message works once per
 * player and vault id, even after the player object is swapped for its respawned copy. The test
 * builds a vault, registers a runner for the joined player and ticks it once. It then adds one
 * reward stack, removes the runner and runs the ServerVaults end-of-tick handler. Only after that
 * does claim send the client-to-server message twice.
 */
package selnenor.vault.network;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.network.message.VaultPlayerStatsMessage;
import selnenor.vault.world.data.ServerVaults;
import selnenor.vault.world.data.VaultPlayerStats;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** A vault's rewards claimed from its exit screen stay claimed after the player dies and respawns. */
class VaultClaimRespawnTest {

    @Test
    void aClaimedVaultStaysClaimedAfterARespawn() {
        ServerPlayer player = HostPlayers.join("RespawnedClaimer");
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty(), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        // respawned starts as player so the finally block removes whichever player object is
        // current, even if the respawn step throws.
        ServerPlayer respawned = player;
        try {
            Runner runner = new Runner();
            runner.set(Runner.ID, player.m_142081_());
            vault.get(Vault.LISTENERS).add(world, vault, runner);
            player.m_8999_(world, 0.5, 80, 0.5, 0, 0);
            vault.tickServer(world);
            // One reward stack is recorded under this player's key, so a correct first claim
            // yields exactly one of that item.
            vault.get(Vault.STATS).get(player.m_142081_()).get(StatCollector.REWARD).add(new ItemStack(Items.f_42415_));
            UUID id = vault.get(Vault.ID);
            vault.get(Vault.LISTENERS).remove(world, vault, runner);
            // The claims below run only after this end-of-tick pass has seen the vault without its
            // runner.
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));

            claim(player, id);
            assertEquals(1, player.m_150109_().m_18947_(Items.f_42415_));
            // The second claim goes to the object returned here, so a claimed mark kept only on
            // the old player object would let the reward through again.
            respawned = TestHost.get().getServer().m_6846_().m_11236_(player, false);
            claim(respawned, id);
            // A count of 0 on the new object shows the second claim added no reward stack.
            assertEquals(0, respawned.m_150109_().m_18947_(Items.f_42415_), "the rewards are not given twice");
            // hasUnclaimedVault is asked for the respawned player's key and this vault's id; true
            // would mean the exit screen comes back.
            assertFalse(VaultPlayerStats.hasUnclaimedVault(respawned.m_142081_(), id), "no exit screen again at login");
        } finally {
            HostPlayers.leave(respawned);
            // Runs after leave so the vault world is dropped whether or not an assertion failed.
            world.markForDeletion();
        }
    }

    /** What closing the exit screen sends. */
    private static void claim(ServerPlayer player, UUID vaultId) {
        // A null connection with PLAY_TO_SERVER and the player as sender stands in for the packet
        // arriving from that player's client.
        NetworkEvent.Context context = new NetworkEvent.Context(null, NetworkDirection.PLAY_TO_SERVER, player);
        VaultPlayerStatsMessage.C2S.handle(new VaultPlayerStatsMessage.C2S(vaultId), () -> context);
    }
}
