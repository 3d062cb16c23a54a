/*
 * Checks that the vault's loot setup works end to end. It first requires that the level-0 monolith
 * completion crate resolves to a registered loot table. It then builds up to ten plain-theme
 * vaults and scans the start cell's 47 by 47 floor layer at y 22 for a vault chest and a coin
 * pile. A found chest must be non-empty after its loot is generated, and a pile's loot must
 * contain vault bronze. The flags carry across tries, so one vault can supply the chest and
 * another the pile.
 */
package selnenor.vault.config;

import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.CoinPilesTileEntity;
import selnenor.vault.block.entity.VaultChestTileEntity;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.layout.ClassicInfiniteCrystalLayout;
import selnenor.vault.item.crystal.theme.ValueCrystalTheme;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The vault loot tables load with the generation data: a generated room's chest and coin pile give loot. */
class VaultLootTablesTest {

    @Test
    void aRoomsChestAndCoinPileGiveLoot() {
        ServerPlayer player = TestHost.get().getPlayer();
        // getKey gives null for a table the registry does not hold, so this fails if the monolith
        // crate's table is not registered.
        assertNotNull(VaultRegistry.LOOT_TABLE.getKey(ModConfigs.LOOT_TABLES.getForLevel(0).getCompletionCrate("monolith")));
        CrystalData crystal = CrystalData.empty().setLayout(new ClassicInfiniteCrystalLayout(1))
                .setTheme(new ValueCrystalTheme(VaultMod.id("classic_vault_plain")));
        boolean chest = false;
        boolean coins = false;
        // The palette turns about one floor tile in a thousand into each, so a start cell may hold neither.
        for (int tries = 0; tries < 10 && !(chest && coins); tries++) {
            Vault vault = VaultFactory.create(Version.latest(), crystal, player);
            ServerVaults.add(vault);
            VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
            try {
                // x and z from 0 to 46 cover the 47-wide start cell, reading block entities on the
                // floor layer at y 22.
                for (int x = 0; x < 47; x++) {
                    for (int z = 0; z < 47; z++) {
                        BlockEntity tile = world.m_7702_(new BlockPos(x, 22, z));
                        if (tile instanceof VaultChestTileEntity vaultChest) {
                            vaultChest.generateChestLoot(player, false);
                            // The chest must hold at least one stack once its loot is generated.
                            assertFalse(vaultChest.m_7983_());
                            chest = true;
                        } else if (tile instanceof CoinPilesTileEntity pile) {
                            assertTrue(pile.generateLoot(player).stream().anyMatch(stack -> stack.m_150930_(ModBlocks.VAULT_BRONZE)));
                            coins = true;
                        }
                    }
                }
            } finally {
                world.markForDeletion();
                // Marking only flags the world; the end-of-tick call lets ServerVaults act on the
                // mark before the next vault is made.
                ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            }
        }
        assertTrue(chest && coins);
    }
}
