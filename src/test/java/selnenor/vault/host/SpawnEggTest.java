/*
 * Uses mob eggs on placed blocks through the server game mode, with a hit on the block's top face
 * as a player's click arrives. A crab egg on stone must spawn exactly one crab in the block above
 * and use up one egg. A tiered drowned egg used by a creative player on a spawner must set the
 * spawner to one of the egg's spawnable types. Each test clears the kit's blocks and undoes its
 * changes in finally.
 */
package selnenor.vault.host;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.init.ModEntities;
import selnenor.vault.init.ModSpawnEggItems;
import selnenor.vault.item.RandomTierMobEggItem;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Mob eggs right-clicked on a block by the player, through the game mode. */
class SpawnEggTest {

    /**
     * The same stack is put in the main hand and passed to the game mode, so its count shows what
     * the use consumed.
     */
    private static void useOn(BlockTestKit kit, BlockPos pos, ItemStack egg) {
        ServerPlayer player = kit.player();
        player.m_21008_(InteractionHand.MAIN_HAND, egg);
        player.f_8941_.m_7179_(player, kit.level(), egg, InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5), Direction.UP, pos, false));
    }

    @Test
    void eggOnAStoneSpawnsItsMobOnTop() {
        BlockTestKit kit = new BlockTestKit();
        BlockPos pos = kit.place(Blocks.f_50069_);
        ItemStack egg = new ItemStack(ModSpawnEggItems.CRAB_EGG, 2);
        List<Entity> spawned = List.of();
        try {
            useOn(kit, pos, egg);
            // Only crabs whose boxes meet the block directly above the stone are counted.
            spawned = kit.level().m_6249_(null, new AABB(pos.m_7494_()), entity -> entity.m_6095_() == ModEntities.CRAB);
            assertEquals(1, spawned.size());
            // The stack of 2 must drop to 1, one egg used for the one crab.
            assertEquals(1, egg.m_41613_());
        } finally {
            spawned.forEach(Entity::m_146870_);
            kit.clear();
        }
    }

    @Test
    void tieredEggFillsASpawnerForACreativePlayer() {
        BlockTestKit kit = new BlockTestKit();
        BlockPos pos = kit.place(Blocks.f_50085_);
        RandomTierMobEggItem egg = (RandomTierMobEggItem) ModSpawnEggItems.DROWNED_EGG;
        // Made creative for the spawner use and set back to survival in finally.
        kit.player().m_143403_(GameType.CREATIVE);
        try {
            useOn(kit, pos, new ItemStack(egg));
            // Saves the spawner's logic into a new tag and reads the entity id from its SpawnData.
            String id = ((SpawnerBlockEntity) kit.tile(pos)).m_59801_().m_186381_(new net.minecraft.nbt.CompoundTag())
                    .m_128469_("SpawnData").m_128469_("entity").m_128461_("id");
            // The egg picks a random tier, so any of its spawnable types passes; the id is shown
            // on failure.
            assertTrue(egg.getSpawnableTypes().stream().anyMatch(type -> type.getRegistryName().toString().equals(id)), id);
        } finally {
            kit.player().m_143403_(GameType.SURVIVAL);
            kit.clear();
        }
    }
}
