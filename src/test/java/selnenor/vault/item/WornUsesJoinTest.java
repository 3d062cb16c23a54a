/*
 * Checks that a charm worn in the vault_charm slot spends a use when its wearer is added to a
 * vault as a Runner. The charm is rolled with a seeded Random, so the same charm is made on every
 * run. After the runner is added, the charm read back from the slot must be usable in that vault
 * and list exactly one used vault. The finally block empties the slot, marks the world for
 * deletion, runs an end-phase tick and lets the player leave.
 */
package selnenor.vault.item;

import selnenor.vault.TestHost;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.config.gear.EtchingTierConfig;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.gear.GreedyCharmItem;
import selnenor.vault.item.gear.VaultUsesHelper;
import selnenor.vault.world.data.ServerVaults;

import java.util.Random;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Job 12: a worn charm used up over vaults spends one use on the vault its wearer joins, and so works in it. */
class WornUsesJoinTest {

    @Test
    void joiningAVaultSpendsAUseOfTheWornCharm() {
        TestHost.get();
        ServerPlayer player = HostPlayers.join("charm_runner");
        ItemStack charm = GreedyCharmItem.create(EtchingTierConfig.RollMode.RANDOM, new Random(1));
        assertTrue(IntegrationCurios.setCurioItemStack(player, charm, "vault_charm", 0));
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty(), TestHost.get().getPlayer());
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        try {
            Runner runner = new Runner();
            runner.set(Runner.ID, player.m_142081_());
            vault.get(Vault.LISTENERS).add(world, vault, runner);

            // Read back from the slot, so the checks see what the slot holds after the runner was
            // added.
            ItemStack worn = IntegrationCurios.getCurioItemStack(player, "vault_charm", 0);
            assertTrue(VaultUsesHelper.isUsableInVault(worn, vault.get(Vault.ID)));
            // One entry: adding the runner spent a single use.
            assertEquals(1, VaultUsesHelper.getUsedVaults(worn).size());
        } finally {
            IntegrationCurios.setCurioItemStack(player, ItemStack.f_41583_, "vault_charm", 0);
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            HostPlayers.leave(player);
        }
    }
}
