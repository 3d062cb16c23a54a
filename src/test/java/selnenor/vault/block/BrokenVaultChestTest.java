/*
 * Runs one break scenario for each of two container blocks in turn. Each run places the block,
 * stocks slot 0 with three of one item, holds another item and breaks the block through the
 * player's game-mode handler. It then reads what the kit collected at that position. The kit is
 * not cleared between the two blocks.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.VaultChestTileEntity;
import selnenor.vault.init.ModBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A vault wooden chest or treasure container broken with a pickaxe spills what it holds and never drops itself. */
class BrokenVaultChestTest {

    private final BlockTestKit kit = new BlockTestKit();

    @AfterEach
    void tearDown() {
        kit.clear();
    }

    @Test
    void aPickaxeBreakSpillsTheContentsButNotTheChest() {
        for (Block block : List.of(ModBlocks.WOODEN_CHEST, ModBlocks.TREASURE_CONTAINER)) {
            BlockPos pos = kit.place(block.m_49966_());
            // Only a VaultChestTileEntity is given a loot table; the other block's tile is stocked
            // without one.
            if (kit.tile(pos) instanceof VaultChestTileEntity chest) {
                chest.setVaultLootTable(new ResourceLocation("the_vault", "chest/wooden"));
            }
            ((Container) kit.tile(pos)).m_6836_(0, new ItemStack(Items.f_42415_, 3));
            kit.hold(new ItemStack(Items.f_42385_));
            kit.player().f_8941_.m_9280_(pos);

            List<ItemStack> drops = kit.drops(pos);
            // Sums counts across all drops, so three items split over several stacks still pass;
            // the drop list is printed on failure.
            assertEquals(3, drops.stream().filter(s -> s.m_150930_(Items.f_42415_)).mapToInt(ItemStack::m_41613_).sum(), drops.toString());
            // Compares against the block's item form; zero matches means the container did not
            // drop itself.
            assertEquals(0, drops.stream().filter(s -> s.m_150930_(block.m_5456_())).count(), drops.toString());
        }
    }
}
