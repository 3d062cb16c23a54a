/*
 * Spawns a mob through NaturalSpawner in a fresh monolith vault before and after raising its heat
 * to 4, and compares each mob's max health with its attribute's base value. The ratio must be 1.0
 * at heat 0 and 1.1 at heat 4, that is 2.5% of max health per point of heat. Both spawns use a
 * Random seeded with 1 at the same spot, so the two draws start from the same sequence.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.block.entity.MonolithTileEntity;
import selnenor.vault.core.vault.NaturalSpawner;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.objective.MonolithObjective;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.world.data.ServerVaults;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A monolith vault's mobs spawn with the Mob Power of its heat: max health × (1 + heat × 2.5%). */
class MonolithMobPowerTest {

    @Test
    void mobsSpawnedAfterLightingHaveMoreHealth() {
        ServerPlayer player = TestHost.get().getPlayer();
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.read(ModConfigs.VAULT_ALTAR.getOutput(new ItemStack(ModItems.VAULT_ROCK), player.m_142081_()).orElseThrow())
                .setObjective(new MonolithCrystalObjective()), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        try {
            MonolithObjective monolith = MonolithObjective.findInVault(vault).orElseThrow();
            BlockPos pos = new BlockPos(8, 70, 8);
            world.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            world.m_7731_(pos.m_142082_(4, 0, 0), ModBlocks.MONOLITH.m_49966_(), 3);
            // The monolith tile four blocks in x from pos, passed to each onLit call below.
            MonolithTileEntity tile = (MonolithTileEntity) world.m_7702_(pos.m_142082_(4, 0, 0));
            assertEquals(1.0, powerOf(NaturalSpawner.spawnMob(world, vault, 8, 70, 8, new Random(1))), 1e-6);
            // Four onLit calls at z offsets 0 to 3 from that tile, all under the name Player; the
            // heat must reach exactly 4.
            for (int i = 0; i < 4; i++) {
                monolith.onLit(world, vault, tile, pos.m_142082_(4, 0, i), "Player");
            }
            assertEquals(4, monolith.getHeat());
            // Expected power at heat 4: 1 + 4 × 0.025 = 1.1.
            assertEquals(1.0 + 4 * 0.025, powerOf(NaturalSpawner.spawnMob(world, vault, 8, 70, 8, new Random(1))), 1e-6);
        } finally {
            world.markForDeletion();
        }
    }

    /**
     * Asserts the mob is at full health, then returns max health divided by the value m_22115_
     * gives for its f_22276_ attribute; 1.0 means no added power.
     */
    private static double powerOf(LivingEntity mob) {
        assertEquals(mob.m_21233_(), mob.m_21223_());
        return mob.m_21233_() / mob.m_21051_(Attributes.f_22276_).m_22115_();
    }
}
