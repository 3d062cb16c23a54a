/*
 * Each test joins an extra player, puts a magnet in its curio slot, and builds a vault owned by
 * the host player with the extra player added as a runner. It then breaks an artifact block beside
 * that player. With the magnet set to void, the block must be gone and no item entity may lie
 * within two blocks. With the magnet never switched, the drop must turn up either on the ground or
 * in the player's inventory. Afterwards the magnet is removed, the vault world is marked for
 * deletion, an end-phase server tick runs, and the player leaves.
 */
package selnenor.vault.item;

import selnenor.vault.TestHost;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModItems;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import selnenor.vault.init.ModBlocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Job 2: in a vault, a block broken by a player whose magnet voids drops no rubbish. */
class MagnetVoidBreakTest {

    @Test
    void aVoidMagnetVoidsTheRubbishOfABreak() {
        TestHost.get();
        ServerPlayer player = HostPlayers.join("magnet_breaker");
        // The magnet goes into curio slot index 0; if setting it fails, the assertion stops the
        // test before any vault is built.
        assertTrue(IntegrationCurios.setCurioItemStack(player, new ItemStack(ModItems.MAGNET), MagnetItem.SLOT, 0));
        MagnetItem.setState(player, MagnetItem.PickupState.VOID);
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty(), TestHost.get().getPlayer());
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        try {
            Runner runner = new Runner();
            runner.set(Runner.ID, player.m_142081_());
            // The player is registered as a runner listener of the vault before being moved into
            // its world, so the break happens as a vault participant.
            vault.get(Vault.LISTENERS).add(world, vault, runner);
            player.m_8999_(world, 0.5, 80, 0.5, 0, 0);
            BlockPos pos = new BlockPos(2, 80, 0);
            world.m_7731_(pos, ModBlocks.VAULT_ARTIFACT.m_49966_(), 3);

            assertTrue(player.f_8941_.m_9280_(pos));
            assertTrue(world.m_8055_(pos).m_60795_());
            // The search box grows the block's box by two in every direction, a 5 by 5 by 5 area,
            // so a drop thrown slightly aside is still found.
            assertEquals(0, world.m_6249_(null, new AABB(pos).m_82400_(2.0), e -> e instanceof ItemEntity).size());
        } finally {
            IntegrationCurios.setCurioItemStack(player, ItemStack.f_41583_, MagnetItem.SLOT, 0);
            world.markForDeletion();
            // Deletion is only marked on the world; running an end-phase tick through ServerVaults
            // lets it be processed before the player leaves.
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            HostPlayers.leave(player);
        }
    }

    @Test
    void aMagnetNeverSwitchedVoidsNothing() {
        TestHost.get();
        ServerPlayer player = HostPlayers.join("magnet_newcomer");
        assertTrue(IntegrationCurios.setCurioItemStack(player, new ItemStack(ModItems.MAGNET), MagnetItem.SLOT, 0));
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty(), TestHost.get().getPlayer());
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        try {
            Runner runner = new Runner();
            runner.set(Runner.ID, player.m_142081_());
            vault.get(Vault.LISTENERS).add(world, vault, runner);
            player.m_8999_(world, 0.5, 80, 0.5, 0, 0);
            BlockPos pos = new BlockPos(2, 80, 0);
            world.m_7731_(pos, ModBlocks.VAULT_ARTIFACT.m_49966_(), 3);

            assertTrue(player.f_8941_.m_9280_(pos));
            // Either place counts, since the drop may go straight into the inventory instead of
            // staying on the ground.
            assertTrue(world.m_6249_(null, new AABB(pos).m_82400_(2.0), e -> e instanceof ItemEntity).size() > 0
                    || !player.m_150109_().m_7983_(), "the drop is kept, not voided");
        } finally {
            IntegrationCurios.setCurioItemStack(player, ItemStack.f_41583_, MagnetItem.SLOT, 0);
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            HostPlayers.leave(player);
        }
    }
}
