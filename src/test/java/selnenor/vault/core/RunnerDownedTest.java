/*
 * Joins a second player to the host and adds both players as runners of a monolith vault, one
 * block apart in its world. The second player then takes 1000 damage. The test checks that
 * DownedPlayerManager reports him downed, that he is still alive and that his listener entry is
 * still a Runner. Cleanup removes whichever listeners remain, returns the host player to his
 * start, makes the second player leave, deletes the world and posts an end-phase server tick on
 * the Forge event bus.
 */
package selnenor.vault.core;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.world.data.DownedPlayerManager;
import selnenor.vault.world.data.ServerVaults;

import static org.junit.jupiter.api.Assertions.*;

/** A runner killed in a vault beside a standing teammate is downed, not dead. */
class RunnerDownedTest {

    @Test
    void aRunnerKilledBesideATeammateIsDowned() {
        ServerPlayer teammate = TestHost.get().getPlayer();
        ServerLevel home = teammate.m_183503_();
        Vec3 at = teammate.m_20182_();
        // The host's own player plays the standing teammate; this joined player is the one who
        // takes the damage.
        ServerPlayer downed = HostPlayers.join("KilledRunner");
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(new MonolithCrystalObjective()), teammate);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        try {
            for (ServerPlayer player : new ServerPlayer[]{teammate, downed}) {
                vault.get(Vault.LISTENERS).add(world, vault, new Runner().set(Runner.ID, player.m_142081_()));
                // The z offset stands the downed player at 1.5 and the teammate at 0.5, one block
                // apart.
                player.m_8999_(world, 0.5, 80, 0.5 + (player == downed ? 1 : 0), 0, 0);
            }

            // 1000 damage far exceeds a player's usual health, so without the downed handling this
            // hit would kill him.
            downed.m_6469_(DamageSource.f_19318_, 1000.0F);

            assertTrue(DownedPlayerManager.isPlayerDowned(downed));
            assertTrue(downed.m_6084_(), "alive, waiting for a revive");
            assertInstanceOf(Runner.class, vault.get(Vault.LISTENERS).get(downed.m_142081_()), "still a runner of the vault");
        } finally {
            for (ServerPlayer player : new ServerPlayer[]{teammate, downed}) {
                // The null check skips a player who is no longer a listener, so remove is called
                // only on entries that are still present.
                if (vault.get(Vault.LISTENERS).get(player.m_142081_()) != null) {
                    vault.get(Vault.LISTENERS).remove(world, vault, vault.get(Vault.LISTENERS).get(player.m_142081_()));
                }
            }
            teammate.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            HostPlayers.leave(downed);
            world.markForDeletion();
            // Posted on the Forge bus rather than calling ServerVaults directly, so every handler
            // registered there for the end phase runs.
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }
}
