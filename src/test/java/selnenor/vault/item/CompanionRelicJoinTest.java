/*
 * Two checks on companion relics in the test host. The first joins an extra player and gives a
 * level-10 companion one relic rolled from the wooden_cascade pool. It puts the companion in the
 * player's curio slot and adds the player as a runner to a new vault. It then expects the
 * companion marked as joined and the vault holding one more entry of that relic modifier. Cleanup
 * empties the slot, marks the vault world for deletion, posts one tick-end event and removes the
 * player. The second test rolls an ancient relic at the configured minimum level and checks that
 * it is ancient and has modifiers.
 */
package selnenor.vault.item;

import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.config.CompanionRelicsConfig;
import selnenor.vault.core.Version;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Job 4: a worn companion joins its owner's run and its relics add their modifiers to the vault. */
class CompanionRelicJoinTest {

    @Test
    void aWornCompanionBringsItsRelicsIntoTheRun() {
        TestHost.get();
        ServerPlayer player = HostPlayers.join("companion_runner");
        // A wooden cascade relic as the shipped relic pool rolls it.
        VaultModifier<?> relic = VaultModifierRegistry.get(VaultMod.id("wooden_cascade"));
        ItemStack companion = new ItemStack(ModItems.COMPANION);
        CompanionItem.setCompanionLevel(companion, 10);
        // The relic goes in at index 0 with the value 2, holding the generated entry's modifiers;
        // orElseThrow fails the test if the pool yields nothing.
        CompanionItem.setRelic(companion, 0, 2, ModConfigs.COMPANION_RELICS
                .generate(VaultMod.id("wooden_cascade"), 0, JavaRandom.ofNanoTime()).orElseThrow().getModifiers());
        // Fails the test at once if the curio slot does not take the companion, since nothing
        // after this would be meaningful.
        assertTrue(IntegrationCurios.setCurioItemStack(player, companion, CompanionItem.SLOT, 0));
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty(), TestHost.get().getPlayer());
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        try {
            // Counted before the runner is added, so the expected rise of exactly one comes from
            // the join alone.
            int before = vault.get(Vault.MODIFIERS).getEntriesOf(relic).size();
            Runner runner = new Runner();
            runner.set(Runner.ID, player.m_142081_());
            // Adding the runner through the vault's listeners is the step expected to bring in the
            // worn companion and its relic modifiers.
            vault.get(Vault.LISTENERS).add(world, vault, runner);

            ItemStack worn = IntegrationCurios.getCurioItemStack(player, CompanionItem.SLOT, 0);
            assertTrue(CompanionItem.joinedCurrentVault(worn));
            assertEquals(before + 1, vault.get(Vault.MODIFIERS).getEntriesOf(relic).size());
        } finally {
            IntegrationCurios.setCurioItemStack(player, ItemStack.f_41583_, CompanionItem.SLOT, 0);
            world.markForDeletion();
            // One tick-end event is posted directly so the server vaults pass handles the deletion
            // mark within this test.
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            HostPlayers.leave(player);
        }
    }

    @Test
    void theShippedAncientRelicPoolsRollAnAncientRelic() {
        TestHost.get();
        // orElseThrow fails the test if the shipped pools give no ancient relic at their own
        // minimum level.
        CompanionRelicsConfig.ResolvedEntry ancient = ModConfigs.COMPANION_RELICS
                .getRandomAncientRelic(ModConfigs.COMPANION_RELICS.getAncientRelicMinLevel(), JavaRandom.ofNanoTime()).orElseThrow();
        assertTrue(ancient.isAncient());
        assertFalse(ancient.getModifiers().isEmpty());
    }
}
