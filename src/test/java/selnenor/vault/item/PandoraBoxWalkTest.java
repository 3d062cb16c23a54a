/*
 * Places pandora boxes from item stacks with a block kit, ticks them, breaks them as the kit's
 * player, and counts zombies nearby. A box without tag data must spawn none, and one whose
 * BlockEntityTag names the action default must spawn exactly one. Spawned zombies are removed and
 * the kit is cleared even on failure.
 */
package selnenor.vault.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.init.ModBlocks;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 29: breaking a pandora box runs the action its id names; a box with none breaks as a plain block. */
class PandoraBoxWalkTest {

    private static List<Entity> breakBox(BlockTestKit kit, ItemStack box) {
        BlockPos pos = kit.placeFrom(box);
        // Ticks the placed box once before it is broken.
        kit.tick(pos);
        assertTrue(kit.player().f_8941_.m_9280_(pos));
        assertTrue(kit.level().m_8055_(pos).m_60795_());
        // Counts zombies in a box grown by eight in each direction, so a spawn near the broken
        // block is still caught.
        return kit.level().m_6249_(null, new AABB(pos).m_82400_(8.0), Zombie.class::isInstance);
    }

    @Test
    void aBoxRunsItsActionAndABoxWithoutOneBreaksPlainly() {
        BlockTestKit kit = new BlockTestKit();
        List<Entity> spawned = List.of();
        try {
            assertEquals(0, breakBox(kit, new ItemStack(ModBlocks.PANDORA_BOX)).size());
            ItemStack box = new ItemStack(ModBlocks.PANDORA_BOX);
            CompoundTag tile = new CompoundTag();
            tile.m_128359_("pandoraAction", "default");
            // The action id goes under BlockEntityTag, so placing the stack carries it into the
            // placed box's tile data.
            box.m_41784_().m_128365_("BlockEntityTag", tile);
            spawned = breakBox(kit, box);
            assertEquals(1, spawned.size());
        } finally {
            spawned.forEach(Entity::m_146870_);
            kit.clear();
        }
    }
}
