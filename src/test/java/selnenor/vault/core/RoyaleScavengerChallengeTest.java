/*
 * Raises the host player's vault level to 50, makes a crystal from the altar output for a vault
 * rock, swaps in the royale objective and starts that vault with the player joined as a runner.
 * The shared scavenger goals are then filled directly. A scavenger altar placed beside the player
 * is used with an empty hand, and a few server ticks let the run finish. The test checks that the
 * runner completed, that a royale crate reached the inventory and that the rewards hold one of
 * three royale stone blocks. Cleanup removes the crate items, restores the level and the position,
 * and deletes the world.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.objective.ScavengerObjective;
import selnenor.vault.core.vault.player.Completion;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModDecorativeBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.RoyaleCrystalObjective;
import selnenor.vault.world.data.PlayerVaultStatsData;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A royale crystal's vault holds a scavenger hunt; handing it in completes the run, which pays the crate copy and a royale stone. */
class RoyaleScavengerChallengeTest {

    @Test
    void finishingTheRoyaleHuntPaysTheCrateAndAStone() {
        ServerPlayer player = TestHost.get().getPlayer();
        // The starting position is kept so that finally can send the player back to it in the
        // server's home level.
        Vec3 at = player.m_20182_();
        PlayerVaultStatsData levels = PlayerVaultStatsData.get(player.m_183503_());
        // The old level is read first so that finally can put it back after the forced level 50.
        int level = levels.getVaultStats(player).getVaultLevel();
        levels.getVaultStats(player).setVaultLevel(player.f_8924_, 50);
        // The crystal comes from the altar's real output rather than CrystalData.empty(), so it
        // carries what an altar-made crystal holds before its objective is replaced.
        CrystalData crystal = CrystalData.read(ModConfigs.VAULT_ALTAR.getOutput(new ItemStack(ModItems.VAULT_ROCK), player.m_142081_()).orElseThrow());
        Vault vault = VaultFactory.create(Version.latest(), crystal.setObjective(new RoyaleCrystalObjective()), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        Runner runner = new Runner();
        runner.set(Runner.ID, player.m_142081_());
        try {
            vault.get(Vault.LISTENERS).add(world, vault, runner);
            player.m_8999_(world, 0.5, 80, 0.5, 0, 0);
            TestHost.get().tick();
            // Adding each goal's remaining count fills that goal exactly, so the hunt is complete
            // without collecting any items.
            ScavengerObjective.findSharedHunt(vault).orElseThrow().get(ScavengerObjective.SHARED_GOALS).forEach(goal -> goal.add(goal.remaining()));
            // The altar goes one block along +x from the player's block position, within reach of
            // the use below.
            BlockPos altar = player.m_142538_().m_142082_(1, 0, 0);
            world.m_7731_(altar, ModBlocks.SCAVENGER_ALTAR.m_49966_(), 3);
            // The altar is used with an empty stack; the goals were already filled above, so
            // nothing needs to be held.
            player.f_8941_.m_7179_(player, world, ItemStack.f_41583_, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(altar), Direction.UP, altar, false));
            // Three ticks give the hand-in time to be processed and the completion recorded before
            // the stats are read.
            for (int i = 0; i < 3; i++) TestHost.get().tick();
            StatCollector stats = vault.get(Vault.STATS).get(runner);
            assertEquals(Completion.COMPLETED, stats.getCompletion());
            // The runner is removed before the inventory check, and that check expects the crate
            // copy to be in the inventory by then.
            vault.get(Vault.LISTENERS).remove(world, vault, runner);
            assertTrue(player.m_150109_().m_36063_(new ItemStack(ModBlocks.ROYALE_CRATE_BLOCK)), "no royale crate copy");
            assertTrue(stats.get(StatCollector.REWARD).stream().anyMatch(s -> s.m_150930_(ModDecorativeBlocks.POLISHED_ROYALE_STONE.m_5456_())
                    || s.m_150930_(ModDecorativeBlocks.ROYALE_STONE_BRICKS.m_5456_()) || s.m_150930_(ModDecorativeBlocks.POLISHED_ROYALE_CHISELED_VAULT_STONE.m_5456_())), stats.get(StatCollector.REWARD).toString());
        } finally {
            // Every slot holding a royale crate is emptied, so the crate does not carry over into
            // later tests.
            for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                if (player.m_150109_().m_8020_(i).m_150930_(ModBlocks.ROYALE_CRATE_BLOCK.m_5456_())) player.m_150109_().m_6836_(i, ItemStack.f_41583_);
            }
            levels.getVaultStats(player).setVaultLevel(player.f_8924_, level);
            player.m_8999_(TestHost.get().getServer().m_129783_(), at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            world.markForDeletion();
            // Posts an end-phase tick to ServerVaults right after the mark instead of waiting for
            // the next server tick.
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }
}
