/*
 * Builds a monolith vault straight from an altar crystal, lays a stone floor, places two monolith
 * blocks three apart in z, puts the player two blocks west of the first and ticks that tile entity
 * by hand until it is lit. It then checks that mobs whose m_19880_ set contains soul_shards exist
 * in the world, that the objective's heat is 1, and that the second monolith, ticked once, takes
 * the hold time the vault's level entry gives for heat 1. The finally block sends the player back
 * and marks the vault world for deletion.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.block.entity.MonolithTileEntity;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.objective.MonolithObjective;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Standing in a monolith vault's brazier ring spawns its wave; lighting it raises the heat, and the next hold is longer. */
class MonolithHoldHeatTest {

    @Test
    void holdingABrazierSpawnsItsWaveAndLightingItRaisesTheHeat() {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = player.m_183503_();
        Vec3 at = player.m_20182_();
        // The altar's output for a vault rock under the player's id, with its objective swapped
        // for a monolith one; orElseThrow fails the test when the altar gives nothing.
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.read(ModConfigs.VAULT_ALTAR.getOutput(new ItemStack(ModItems.VAULT_ROCK), player.m_142081_()).orElseThrow())
                .setObjective(new MonolithCrystalObjective()), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        try {
            MonolithObjective monolith = MonolithObjective.findInVault(vault).orElseThrow();
            vault.get(Vault.LISTENERS).add(world, vault, new Runner().set(Runner.ID, player.m_142081_()));
            BlockPos pos = new BlockPos(8, 70, 8);
            // A 29 by 29 stone floor, offsets -14 to 14 on each axis, one block below pos.
            for (int dx = -14; dx <= 14; dx++) {
                for (int dz = -14; dz <= 14; dz++) {
                    world.m_7731_(pos.m_142082_(dx, -1, dz), Blocks.f_50069_.m_49966_(), 3);
                }
            }
            world.m_7731_(pos, ModBlocks.MONOLITH.m_49966_(), 3);
            world.m_7731_(pos.m_142082_(0, 0, 3), ModBlocks.MONOLITH.m_49966_(), 3);
            MonolithTileEntity first = (MonolithTileEntity) world.m_7702_(pos);
            MonolithTileEntity next = (MonolithTileEntity) world.m_7702_(pos.m_142082_(0, 0, 3));
            // At x 6.5, z 8.5 and the monolith's height: two blocks west of the first monolith's
            // centre.
            player.m_8999_(world, pos.m_123341_() - 1.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0, 0);

            // At most 20 × 600 = 12000 ticks, stopping once the monolith reports lit; one that
            // never lights fails the assertions below instead of looping for good.
            for (int i = 0; i < 20 * 600 && !first.isLit(); i++) {
                MonolithTileEntity.tick(world, pos, world.m_8055_(pos), first);
            }

            assertFalse(world.m_143280_(EntityTypeTest.m_156916_(Mob.class), mob -> mob.m_19880_().contains("soul_shards")).isEmpty());
            assertTrue(first.isLit());
            assertEquals(1, monolith.getHeat());
            // One tick of the second monolith after the heat rose to 1, so its hold seconds can be
            // checked against holdSecondsAt(1).
            MonolithTileEntity.tick(world, next.m_58899_(), next.m_58900_(), next);
            assertEquals(MonolithObjective.levelEntryOf(vault).holdSecondsAt(1), next.getHoldSeconds());
        } finally {
            player.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            // Marks the world for deletion even when an assertion fails.
            world.markForDeletion();
        }
    }
}
