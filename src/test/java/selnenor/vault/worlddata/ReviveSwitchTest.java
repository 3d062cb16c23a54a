/*
 * Two extra players join, and all three are made runners of a fresh vault, standing one block
 * apart. The two joined players are downed, and then, with messages sent as the host, the test
 * sends revive attempts at the first teammate for three ticks before switching to the second. The
 * switch must still lead to the second revive finishing within the channel time plus 20 ticks,
 * while the first stays down. The scenario runs twice with the names swapped, and each run removes
 * the runners, returns the host, lets the joined players leave and deletes the world.
 */
package selnenor.vault.worlddata;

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

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A rescuer who turns from one downed teammate to another still brings the second one back. */
class ReviveSwitchTest {

    @Test
    void switchingToAnotherDownedTeammateFinishesThatRevive() {
        // Both ways round, so the second teammate is once before and once after the first in the downed map.
        reviveSecondAfterStartingOnFirst("DownedX", "DownedY");
        reviveSecondAfterStartingOnFirst("DownedY", "DownedX");
    }

    private static void reviveSecondAfterStartingOnFirst(String firstName, String secondName) {
        // The rescuer's level and position are saved so the finally block can return them.
        ServerPlayer rescuer = TestHost.get().getPlayer();
        ServerLevel home = rescuer.m_183503_();
        Vec3 at = rescuer.m_20182_();
        ServerPlayer first = HostPlayers.join(firstName);
        ServerPlayer second = HostPlayers.join(secondName);
        ServerPlayer[] everyone = {rescuer, first, second};
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(new MonolithCrystalObjective()), rescuer);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();

        try {
            for (int i = 0; i < everyone.length; i++) {
                vault.get(Vault.LISTENERS).add(world, vault, new Runner().set(Runner.ID, everyone[i].m_142081_()));
                // Players stand at x 0.5, 1.5 and 2.5 at height 80, close enough together for the
                // rescuer to reach either teammate.
                everyone[i].m_8999_(world, 0.5 + i, 80, 0.5, 0, 0);
            }
            DownedPlayerManager.enterDownedState(first, vault);
            DownedPlayerManager.enterDownedState(second, vault);

            // Sets the rescuer as the sender of the messages below.
            NetworkRegistry.setLocalSender(() -> rescuer);
            // Only three ticks go to the first teammate, so that revive is begun but, as the last
            // assertion requires, never finished.
            for (int i = 0; i < 3; i++) {
                ModNetwork.sendToServer(new ServerboundReviveAttemptMessage(first.m_142081_()));
                serverTick();
            }
            // The loop stops as soon as the second teammate is up, and otherwise after the channel
            // ticks plus 20; with a 100-tick channel that is at most 120 attempts.
            for (int i = 0; i < ModConfigs.DOWNED.getReviveChannelTicks() + 20 && DownedPlayerManager.isPlayerDowned(second); i++) {
                ModNetwork.sendToServer(new ServerboundReviveAttemptMessage(second.m_142081_()));
                serverTick();
            }

            assertFalse(DownedPlayerManager.isPlayerDowned(second), secondName + " is revived after the channel");
            assertTrue(DownedPlayerManager.isPlayerDowned(first), firstName + " is still down");
        } finally {
            // Clearing the sender comes first, so no later message is sent in the rescuer's name.
            NetworkRegistry.setLocalSender(null);
            for (ServerPlayer player : everyone) {
                // Each runner is removed by looking up its listener through the player's uuid.
                vault.get(Vault.LISTENERS).remove(world, vault, vault.get(Vault.LISTENERS).get(player.m_142081_()));
            }
            rescuer.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            HostPlayers.leave(first);
            HostPlayers.leave(second);
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }

    /**
     * Posts START and then END, so handlers for either phase each run once per simulated tick.
     */
    private static void serverTick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }
}
