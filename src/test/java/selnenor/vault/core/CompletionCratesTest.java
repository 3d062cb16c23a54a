/*
 * Runs one scavenger vault and one monolith vault through run, each with its own finishing step.
 * For each, it checks that the runner's REWARD list holds a crate of the matching type, filled
 * from a vault loot table. run builds the crystal from the altar config's output for a vault rock,
 * adds the runner and moves the player in while in creative mode. It then ticks once, runs the
 * finish and ticks twice more. Its finally block puts survival mode back, removes the runner,
 * sends the player home and marks the world for deletion.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.block.VaultCrateBlock;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.objective.MonolithObjective;
import selnenor.vault.core.vault.objective.ScavengerObjective;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.CrystalObjective;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.item.crystal.objective.ScavengerCrystalObjective;
import selnenor.vault.world.data.ServerVaults;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A finished scavenger hunt and a finished monolith run each leave the runner a crate of that type, filled from its table. */
class CompletionCratesTest {

    @Test
    void aFinishedHuntAndAFinishedMonolithRunEachPayTheirCrate() {
        // Each run ends, finally block included, before its crate is checked, so the monolith run
        // starts with the player already sent home.
        assertCrate(VaultCrateBlock.Type.SCAVENGER, run(new ScavengerCrystalObjective(), (vault, world) -> {
            // Every goal found, the hunt is handed in at the altar.
            ScavengerObjective.findSharedHunt(vault).orElseThrow().get(ScavengerObjective.SHARED_GOALS).forEach(goal -> goal.add(goal.remaining()));
            ServerPlayer player = TestHost.get().getPlayer();
            BlockPos altar = player.m_142538_().m_142082_(1, 0, 0);
            world.m_7731_(altar, ModBlocks.SCAVENGER_ALTAR.m_49966_(), 3);
            player.f_8941_.m_7179_(player, world, ItemStack.f_41583_, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(altar), Direction.UP, altar, false));
        }));
        // The monolith lambda places one monolith two blocks from the player. It then ticks the
        // host until the objective completes or 2000 ticks pass.
        assertCrate(VaultCrateBlock.Type.MONOLITH, run(new MonolithCrystalObjective(1), (vault, world) -> {
            // The runner stands in the brazier's ring until it is lit.
            world.m_7731_(TestHost.get().getPlayer().m_142538_().m_142082_(2, 0, 0), ModBlocks.MONOLITH.m_49966_(), 3);
            MonolithObjective monolith = vault.get(Vault.OBJECTIVES).findFirst(MonolithObjective.class).orElseThrow();
            // The 2000-tick cap ends the loop, so an unlit brazier shows up as a missing crate in
            // assertCrate rather than a hang.
            for (int tick = 0; tick < 2000 && !monolith.isCompleted(); tick++) {
                TestHost.get().tick();
            }
        }));
    }

    private static void assertCrate(VaultCrateBlock.Type type, List<ItemStack> rewards) {
        // Finds the first stack whose item is the item of the type's crate block. If none matches,
        // the error lists the whole rewards list.
        ItemStack crate = rewards.stream().filter(stack -> stack.m_41720_() == VaultCrateBlock.getCrateBlock(type).m_5456_())
                .findFirst().orElseThrow(() -> new AssertionError(type + " crate in " + rewards));
        // The crate data's string must contain the_vault:vault_bronze, vault_silver or
        // vault_diamond somewhere, and it is printed in full on failure.
        assertTrue(crate.m_41783_().toString().matches(".*the_vault:vault_(bronze|silver|diamond).*"), crate.m_41783_().toString());
    }

    /** The host's player runs a vault of the objective as its runner, does the finish, and gets what the run pays him. */
    private static List<ItemStack> run(CrystalObjective objective, BiConsumer<Vault, VirtualWorld> finish) {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = player.m_183503_();
        // The crystal data comes from the VAULT_ALTAR output for a vault rock and the player's id,
        // and its objective is then replaced. orElseThrow fails the test if the config gives no
        // output.
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.read(ModConfigs.VAULT_ALTAR.getOutput(new ItemStack(ModItems.VAULT_ROCK), player.m_142081_()).orElseThrow()).setObjective(objective), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        Runner runner = new Runner();
        runner.set(Runner.ID, player.m_142081_());
        try {
            // Creative mode is set before the runner joins and is switched back to survival in
            // finally, whatever the finish did.
            player.m_143403_(GameType.CREATIVE);
            vault.get(Vault.LISTENERS).add(world, vault, runner);
            player.m_8999_(world, 0.5, 80, 0.5, 0, 0);
            // One tick runs between entry and the finish, and two after it, before the rewards are
            // read.
            TestHost.get().tick();
            finish.accept(vault, world);
            TestHost.get().tick();
            TestHost.get().tick();
            // REWARD is read inside the try block, so the list is taken before finally removes the
            // runner.
            return vault.get(Vault.STATS).get(runner).get(StatCollector.REWARD);
        } finally {
            player.m_143403_(GameType.SURVIVAL);
            vault.get(Vault.LISTENERS).remove(world, vault, runner);
            // The player returns to the level saved on entry, but at a fixed 0.5, 70, 0.5 rather
            // than where they stood before.
            player.m_8999_(home, 0.5, 70, 0.5, 0, 0);
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }
}
