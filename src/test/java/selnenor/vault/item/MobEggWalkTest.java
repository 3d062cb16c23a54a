/*
 * Places a stone block, hands a miner zombie spawn egg to the kit's player and uses it on the top
 * face of that block. It then counts miner zombies within one block of the space above. Any
 * zombies found are removed and the kit is cleared even if the assertion fails.
 */
package selnenor.vault.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.entity.entity.miner_zombie.MinerZombieEntity;
import selnenor.vault.init.ModSpawnEggItems;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Job 34: a tiered mob egg used on the ground spawns its tiered mob. */
class MobEggWalkTest {

    @Test
    void theMinerZombieEggSpawnsAMinerZombie() {
        BlockTestKit kit = new BlockTestKit();
        BlockPos pos = kit.place(Blocks.f_50069_);
        ServerPlayer player = kit.player();
        ItemStack egg = new ItemStack(ModSpawnEggItems.MINER_ZOMBIE_EGG);
        // Starts as an empty list so the finally block can run even when the search is never
        // reached.
        List<Entity> spawned = List.of();
        try {
            player.m_21008_(InteractionHand.MAIN_HAND, egg);
            player.f_8941_.m_7179_(player, kit.level(), egg, InteractionHand.MAIN_HAND,
                    new BlockHitResult(new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5), Direction.UP, pos, false));
            spawned = kit.level().m_6249_(null, new AABB(pos.m_7494_()).m_82400_(1.0), entity -> entity instanceof MinerZombieEntity);
            assertEquals(1, spawned.size());
        } finally {
            spawned.forEach(Entity::m_146870_);
            kit.clear();
        }
    }
}
