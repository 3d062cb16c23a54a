/*
 * Runs a vault with the host player as runner, records 10 mined ore_larimar blocks in that
 * player's stats, removes the runner and runs a server tick before reading the vault's snapshot by
 * id. With a configured rate of 8 per block, EndScreenStats built from that snapshot must show 10
 * × 8 = 80 on the ore's first line.
 */
package selnenor.vault.client;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.screen.summary.EndScreenStats;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.world.data.ServerVaults;
import selnenor.vault.world.data.VaultSnapshots;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** An ore's row on the exit screen names the experience its mined blocks gave, rate times count. */
class EndScreenOreXpTest {

    @Test
    void tenBlocksOfAnOreShowTenTimesItsRate() {
        ServerPlayer player = TestHost.get().getPlayer();
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty(), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        Runner runner = new Runner();
        runner.set(Runner.ID, player.m_142081_());
        vault.get(Vault.LISTENERS).add(world, vault, runner);
        player.m_8999_(world, 0.5, 80, 0.5, 0, 0);
        vault.tickServer(world);
        // Ten mined blocks of ore_larimar for this player, added straight to the stats rather than
        // by mining.
        vault.get(Vault.STATS).get(player.m_142081_()).get(StatCollector.MINED_BLOCKS).add(VaultMod.id("ore_larimar"), 10);
        // The id is read before the runner leaves, to look up the snapshot afterwards.
        UUID id = vault.get(Vault.ID);
        vault.get(Vault.LISTENERS).remove(world, vault, runner);
        ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));

        // The rate lives in the config only around the check and is removed in finally; 8 per
        // block × 10 blocks gives 80.
        ModConfigs.VAULT_STATS.getBlocksMined().put(VaultMod.id("ore_larimar"), 8.0F);
        try {
            EndScreenStats stats = new EndScreenStats(VaultSnapshots.get(id), player.m_142081_());
            // The ore's stat key is "ore:" plus its path, and its first line carries the XP.
            assertEquals("XP Gained: 80", stats.stat("ore:ore_larimar").lines().get(0).getString());
        } finally {
            ModConfigs.VAULT_STATS.getBlocksMined().remove(VaultMod.id("ore_larimar"));
        }
    }
}
