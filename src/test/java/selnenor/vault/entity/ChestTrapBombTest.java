package selnenor.vault.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.entity.entity.TimeBombEntity;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.world.data.ServerVaults;
import selnenor.vault.world.vault.chest.ExplosionEffect;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 43 (chest traps): a time-bomb trap opened in a vault puts a fused bomb above the chest; it counts its fuse down
 * tick by tick and then bursts, hurting what stands in its radius and leaving the world.
 */
class ChestTrapBombTest {

    @Test
    void trappedChestBombBurstsWhenItsFuseRunsOut() {
        TestHost.get();
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(new MonolithCrystalObjective()),
                TestHost.get().getPlayer());
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        try {
            BlockPos chest = new BlockPos(8, 100, 8);
            Zombie bystander = EntityType.f_20501_.m_20615_(world);
            bystander.m_6034_(10.5, 100.1, 8.5);
            world.m_7967_(bystander);
            float healthBefore = bystander.m_21223_();

            new ExplosionEffect("bomb", 4.0F, 3).apply(world, vault, TestHost.get().getPlayer(), chest);

            List<TimeBombEntity> bombs = world.m_6443_(TimeBombEntity.class, new AABB(chest).m_82400_(2.0), e -> true);
            assertEquals(1, bombs.size());
            TimeBombEntity bomb = bombs.get(0);
            assertTrue(bomb.isChestTrap());
            // No block with a collision shape at the spot: the bomb sits just above it.
            assertEquals(chest.m_123342_() + 0.1, bomb.m_20186_(), 1e-6);

            bomb.m_8119_();
            bomb.m_8119_();
            assertFalse(bomb.m_146910_());
            assertEquals(healthBefore, bystander.m_21223_());

            bomb.m_8119_();
            assertTrue(bomb.m_146910_());
            assertTrue(bystander.m_21223_() < healthBefore, "the bystander was not hurt");
        } finally {
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }
}
