/*
 * Builds a monolith vault and adds a royale award-crate objective to it before registering it. The
 * host player joins as a runner, and three embers are put into that runner's
 * additional-crate-items list. After one vault server tick, the royale crate must be among the
 * runner's reward stats with the ember id in its tag. The world is marked for deletion and
 * ServerVaults is ticked in finally.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.block.VaultCrateBlock;
import selnenor.vault.core.data.compound.ItemStackList;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.objective.AwardCrateObjective;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.init.ModItems;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Jobs "loot-task cards pay crates" and "Vault Royale": what is collected for a runner's crate
 * (Runner.ADDITIONAL_CRATE_ITEMS: completed card tasks, the royale boss's multiplied rewards) goes into the
 * completion crate the run's crate objective hands that runner.
 */
class RunnerCrateItemsTest {

    @Test
    void itemsCollectedForTheRunnersCrateAreInIt() {
        TestHost.get();
        ServerPlayer player = TestHost.get().getPlayer();
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(new MonolithCrystalObjective()), player);
        // Added before ServerVaults.add, so the crate objective is already part of the vault when
        // it starts.
        vault.get(Vault.OBJECTIVES).add(AwardCrateObjective.ofConfig(VaultCrateBlock.Type.ROYALE, "royale", 0, false));
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        try {
            Runner runner = new Runner();
            runner.set(Runner.ID, player.m_142081_());
            vault.get(Vault.LISTENERS).add(world, vault, runner);
            // setIfAbsent creates the list only when the runner has none, so the add on the next
            // line always finds a list.
            runner.setIfAbsent(Runner.ADDITIONAL_CRATE_ITEMS, ItemStackList::create);
            runner.get(Runner.ADDITIONAL_CRATE_ITEMS).add(new ItemStack(ModItems.EMBER, 3));

            // A single tick is expected to be enough for the crate objective to hand out the crate
            // that the stats read below looks for.
            vault.tickServer(world);

            // Finds the reward stack whose item is the royale crate block's item; orElseThrow
            // fails the test if no crate was awarded.
            ItemStack crate = vault.get(Vault.STATS).get(runner).get(StatCollector.REWARD).stream()
                    .filter(stack -> stack.m_41720_() == VaultCrateBlock.getCrateBlock(VaultCrateBlock.Type.ROYALE).m_5456_())
                    .findFirst().orElseThrow();
            // The crate's tag is checked as text for the ember's registry id, and the same text is
            // the failure message.
            assertTrue(crate.m_41783_().toString().contains("the_vault:ember"), crate.m_41783_().toString());
        } finally {
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }
}
