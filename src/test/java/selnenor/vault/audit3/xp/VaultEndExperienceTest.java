package selnenor.vault.audit3.xp;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.skill.PlayerVaultStats;
import selnenor.vault.world.data.PlayerVaultStatsData;
import selnenor.vault.world.data.ServerVaults;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Core: when a run ends, its runner is paid the experience its stats earned, as the exit screen shows it. */
class VaultEndExperienceTest {

    @Test
    void aRunnerIsPaidTheRunsExperienceWhenItEnds() {
        ServerPlayer player = TestHost.get().getPlayer();
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty(), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        Runner runner = new Runner();
        runner.set(Runner.ID, player.m_142081_());
        vault.get(Vault.LISTENERS).add(world, vault, runner);
        player.m_8999_(world, 0.5, 80, 0.5, 0, 0);
        vault.tickServer(world);
        StatCollector stats = vault.get(Vault.STATS).get(player.m_142081_());
        stats.set(StatCollector.BONUS_EXP, 5.0F);
        int expected = stats.getExperience(vault);

        PlayerVaultStats vaultStats = PlayerVaultStatsData.get(player.m_20194_()).getVaultStats(player);
        int level = vaultStats.getVaultLevel();
        int exp = vaultStats.getExp();
        vault.get(Vault.LISTENERS).remove(world, vault, runner);
        ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));

        assertEquals(level, vaultStats.getVaultLevel());
        assertEquals(exp + expected, vaultStats.getExp());
    }
}
