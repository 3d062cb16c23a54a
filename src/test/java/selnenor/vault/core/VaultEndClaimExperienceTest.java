/*
 * Runs the player through a fresh vault as runner, sets the objectives key to greed_rush and gives
 * the player's StatCollector 5 bonus experience, then records the experience that collector
 * reports. After the runner is removed and ServerVaults ticks once, the player's vault exp must be
 * unchanged, and the end-screen stats for the vault's snapshot must name the objective "Greed
 * Rush". Two claim messages for the same vault id must then add the recorded amount once, not
 * twice.
 */
package selnenor.vault.core;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.client.gui.screen.summary.EndScreenStats;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.objective.Objectives;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.network.message.VaultPlayerStatsMessage;
import selnenor.vault.skill.PlayerVaultStats;
import selnenor.vault.world.data.PlayerVaultStatsData;
import selnenor.vault.world.data.ServerVaults;
import selnenor.vault.world.data.VaultSnapshots;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A run's experience is paid once, when the exit screen's rewards are claimed; the screen names the objective in title case. */
class VaultEndClaimExperienceTest {

    @Test
    void theRunsExperienceIsPaidOnceOnClaim() {
        ServerPlayer player = TestHost.get().getPlayer();
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty(), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        Runner runner = new Runner();
        runner.set(Runner.ID, player.m_142081_());
        vault.get(Vault.LISTENERS).add(world, vault, runner);
        player.m_8999_(world, 0.5, 80, 0.5, 0, 0);
        // One server tick of the vault before its stats are edited, so the edits below are made to
        // a running vault.
        vault.tickServer(world);
        vault.get(Vault.OBJECTIVES).set(Objectives.KEY, "greed_rush");
        StatCollector stats = vault.get(Vault.STATS).get(player.m_142081_());
        stats.set(StatCollector.BONUS_EXP, 5.0F);
        // Captured while the runner is still in the vault; the final sum is checked against this
        // value.
        int expected = stats.getExperience(vault);
        // The vault id ties the snapshot, the end-screen stats and both claim messages to this
        // run.
        UUID id = vault.get(Vault.ID);

        PlayerVaultStats vaultStats = PlayerVaultStatsData.get(player.m_20194_()).getVaultStats(player);
        // Baseline taken before leaving; vaultStats is read again later, so later checks see any
        // change made to it.
        int exp = vaultStats.getExp();
        vault.get(Vault.LISTENERS).remove(world, vault, runner);
        // Processes the runner's exit, after which exp must not have moved yet.
        ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        assertEquals(exp, vaultStats.getExp()); // the exit screen starts from the player's place before the run
        assertEquals("Greed Rush", new EndScreenStats(VaultSnapshots.get(id), player.m_142081_()).objective());

        ModNetwork.sendToServer(new VaultPlayerStatsMessage.C2S(id));
        // A second, identical claim; the final sum of exp + expected shows that it paid nothing.
        ModNetwork.sendToServer(new VaultPlayerStatsMessage.C2S(id));
        assertEquals(exp + expected, vaultStats.getExp());
    }
}
