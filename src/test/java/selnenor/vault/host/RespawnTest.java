/*
 * Drives a full death and respawn for a second host player, FallenRunner. He is put into a new
 * monolith-objective vault as a runner, given 5 horde rush shards, killed, and the server ticked
 * 30 times; a client built for him then sends the respawn. The server's player list must then hold
 * a different, living player object in the overworld that carries the same shards. finally drops
 * the client fields, makes the respawned player leave and marks the vault's world for deletion.
 */
package selnenor.vault.host;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModCapabilities;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.world.data.ServerVaults;

import static org.junit.jupiter.api.Assertions.*;

/** A runner killed in a vault presses respawn on his client and is back at home, a new player
 * cloned from him. */
class RespawnTest {

    @Test
    void aRunnerKilledInAVaultRespawnsAtHome() {
        ServerPlayer runner = HostPlayers.join("FallenRunner");
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(new MonolithCrystalObjective()), runner);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        Minecraft mc = Minecraft.m_91087_();
        // Starts as the runner so the leave in finally has a player even if the respawn never
        // happens.
        ServerPlayer respawned = runner;
        try {
            vault.get(Vault.LISTENERS).add(world, vault, new Runner().set(Runner.ID, runner.m_142081_()));
            runner.m_8999_(world, 0.5, 80, 0.5, 0, 0);
            runner.getCapability(ModCapabilities.HORDERUSH_DATA).orElseThrow().addShards(5);
            // 1000 damage is far above a player's health, so one hit kills him.
            runner.m_6469_(DamageSource.f_19318_, 1000.0F);
            // Thirty ticks let the death play out on the server before the client presses respawn.
            for (int i = 0; i < 30; i++) {
                TestHost.get().tick();
            }
            // The death screen's respawn button on the runner's client.
            ClientPacketListener connection = new ClientPacketListener(mc, runner.m_36316_());
            // The client level is built from the vault world's key and dimension type, where the
            // dead runner still is.
            mc.f_91073_ = new ClientLevel(connection, world.m_46472_(), world.m_6042_());
            mc.f_91074_ = new LocalPlayer(mc, mc.f_91073_, connection);
            mc.f_91074_.m_7583_();

            // Read back by UUID from the player list, because the respawn replaces the player
            // object.
            respawned = TestHost.get().getServer().m_6846_().m_11259_(runner.m_142081_());
            assertNotSame(runner, respawned);
            assertTrue(respawned.m_6084_());
            // Must be the server's own overworld instance, and that level must list the new
            // player.
            assertSame(TestHost.get().getServer().m_129783_(), respawned.m_183503_());
            assertTrue(respawned.m_183503_().m_6907_().contains(respawned));
            // The mod's clone listener gave the new player the horde rush shards of the one who died.
            assertEquals(5, respawned.getCapability(ModCapabilities.HORDERUSH_DATA).orElseThrow().save().m_7047_());
        } finally {
            mc.f_91074_ = null;
            mc.f_91073_ = null;
            HostPlayers.leave(respawned);
            world.markForDeletion();
        }
    }
}
