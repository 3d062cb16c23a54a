package selnenor.vault.world;

import selnenor.vault.TestHost;
import selnenor.vault.block.entity.VaultSpawnerTileEntity;
import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 45 (cmd-net-world, through the host's mixins): a spawner saved by the old spawner mod loads as a vault spawner
 * (its id rewritten before the block entity is built) and keeps the mob of its old spawn egg.
 */
class LegacySpawnerLoadTest {

    @Test
    void anOldSpawnerLoadsAsAVaultSpawnerWithItsMob() {
        TestHost.get();
        CompoundTag entity = new CompoundTag();
        entity.m_128359_("id", "minecraft:zombie");
        CompoundTag eggTag = new CompoundTag();
        eggTag.m_128365_("EntityTag", entity);
        CompoundTag egg = new CompoundTag();
        egg.m_128359_("id", "ispawner:spawn_egg");
        egg.m_128405_("Count", 2);
        egg.m_128365_("tag", eggTag);
        ListTag stacks = new ListTag();
        stacks.add(egg);
        CompoundTag inventory = new CompoundTag();
        inventory.m_128365_("Stacks", stacks);
        CompoundTag saved = new CompoundTag();
        saved.m_128359_("id", "ispawner:spawner");
        saved.m_128365_("Inventory", inventory);

        BlockEntity loaded = BlockEntity.m_155241_(new BlockPos(1, 2, 3), ModBlocks.VAULT_SPAWNER.m_49966_(), saved);

        VaultSpawnerTileEntity spawner = assertInstanceOf(VaultSpawnerTileEntity.class, loaded);
        ListTag mobs = spawner.m_187482_().m_128437_("mobs", 10);
        assertEquals(1, mobs.size());
        assertTrue(mobs.m_128728_(0).toString().contains("minecraft:zombie"), mobs.toString());
    }
}
