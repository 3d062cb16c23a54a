/*
 * Checks the downed flow inside a vault. A downed runner loses one bleed-out tick per server tick
 * while alone, and a teammate who sends a revive attempt every tick freezes that count and revives
 * them. A monolith vault is built, and the host player and a second joined player are registered
 * as runners and moved into the vault world one block apart. The second player is downed directly,
 * and ticks and messages are then driven by hand. The finally block removes the runners, returns
 * the host to where it stood and deletes the vault world.
 */
package selnenor.vault.world;

import selnenor.vault.TestHost;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.network.message.ServerboundReviveAttemptMessage;
import selnenor.vault.world.data.DownedPlayerManager;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.network.NetworkRegistry;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 26 (cmd-net-world): a downed runner bleeds out unless a teammate holds the revive; a teammate who keeps sending
 * revive attempts pauses the timer and brings them back with the configured share of their health.
 */
class DownedPlayersTest {

    /**
     * Posts a START then an END server tick on the Forge bus, so handlers of either phase run once
     * without a full host tick.
     */
    static void serverTick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }

    @Test
    void aTeammateHoldingTheReviveBringsTheDownedRunnerBack() {
        ServerPlayer rescuer = TestHost.get().getPlayer();
        ServerLevel home = rescuer.m_183503_();
        Vec3 at = rescuer.m_20182_();
        ServerPlayer downed = HostPlayers.join("GoesDown");
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(new MonolithCrystalObjective()), rescuer);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();

        try {
            for (ServerPlayer player : new ServerPlayer[]{rescuer, downed}) {
                vault.get(Vault.LISTENERS).add(world, vault, new Runner().set(Runner.ID, player.m_142081_()));
                // Only the downed player gets the extra 1 on z, so the two stand one block apart.
                player.m_8999_(world, 0.5, 80, 0.5 + (player == downed ? 1 : 0), 0, 0);
            }

            // As a vault's fatal-hit handler does once the downed manager agrees.
            DownedPlayerManager.enterDownedState(downed, vault);
            assertTrue(DownedPlayerManager.isPlayerDowned(downed));
            DownedPlayerManager.DownedPlayerState state = DownedPlayerManager.getDownedState(downed.m_142081_());
            // The test keeps this state object and rereads its field, so it relies on the manager
            // updating this same object.
            int full = state.bleedOutTicksRemaining;

            // One tick with nobody helping should take one off, for example 600 to 599.
            serverTick();
            assertEquals(full - 1, state.bleedOutTicksRemaining, "bleeding out while nobody helps");

            // From here each message sent to the server is handled as if the rescuer sent it.
            NetworkRegistry.setLocalSender(() -> rescuer);
            // The loop stops after the configured channel length or as soon as the revive lands,
            // whichever comes first. With a 60-tick channel, at most 60 attempts are sent.
            for (int i = 0; i < ModConfigs.DOWNED.getReviveChannelTicks() && DownedPlayerManager.isPlayerDowned(downed); i++) {
                ModNetwork.sendToServer(new ServerboundReviveAttemptMessage(downed.m_142081_()));
                serverTick();
                // The timer is only checked while the player is still downed; once revived, the
                // count is no longer asserted.
                if (DownedPlayerManager.isPlayerDowned(downed)) {
                    assertEquals(full - 1, state.bleedOutTicksRemaining, "the timer holds while being revived");
                }
            }

            assertFalse(DownedPlayerManager.isPlayerDowned(downed), "revived after the channel");
            // Expected health is maximum health times the configured share, within 1e-4; for
            // example, 20 and 0.5 give 10.
            assertEquals(downed.m_21233_() * ModConfigs.DOWNED.reviveHealthPercent, downed.m_21223_(), 1.0e-4);
        } finally {
            // Cleared first so later messages in other tests are not sent as the rescuer.
            NetworkRegistry.setLocalSender(null);
            for (ServerPlayer player : new ServerPlayer[]{rescuer, downed}) {
                // Each runner is looked up by the player's UUID and removed.
                vault.get(Vault.LISTENERS).remove(world, vault, vault.get(Vault.LISTENERS).get(player.m_142081_()));
            }
            rescuer.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            HostPlayers.leave(downed);
            world.markForDeletion();
            // One end-of-tick pass lets the vault registry act on the deletion mark.
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }
}
