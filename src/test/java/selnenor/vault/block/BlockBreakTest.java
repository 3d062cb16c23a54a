package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.entity.base.ForgeRecipeTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 53: a player who breaks a companion nest (the game's break action) gets a companion egg floating above it.
 * A station that keeps its contents on its item drops that one item (its empty block loot table adds none), and
 * drops it when empty too.
 */
class BlockBreakTest {

    private final BlockTestKit kit = new BlockTestKit();

    @AfterEach
    void tearDown() {
        kit.clear();
    }

    @Test
    void breakingTheNestReleasesAnEgg() {
        BlockPos pos = kit.place(ModBlocks.COMPANION_NEST);

        assertTrue(kit.player().f_8941_.m_9280_(pos));

        assertTrue(kit.level().m_8055_(pos).m_60795_());
        assertEquals(1, kit.drops(pos).stream().filter(s -> s.m_150930_(ModItems.COMPANION_EGG)).count(), kit.drops(pos).toString());
    }

    @Test
    void aBrokenStationDropsOneItemHoldingItsContents() {
        BlockPos pos = kit.place(ModBlocks.TOOL_STATION);
        ((ForgeRecipeTileEntity) kit.tile(pos)).getInventory().m_6836_(0, new ItemStack(Items.f_42415_, 5));
        kit.hold(ItemStack.f_41583_);
        kit.player().f_8941_.m_9280_(pos);

        List<ItemStack> drops = kit.drops(pos);
        assertEquals(1, drops.size(), drops.toString());
        BlockPos again = kit.placeFrom(drops.get(0).m_41777_());
        assertEquals(5, ((ForgeRecipeTileEntity) kit.tile(again)).getInventory().m_8020_(0).m_41613_());

        BlockPos pen = kit.place(ModBlocks.ANIMAL_PEN);
        kit.player().f_8941_.m_9280_(pen);
        assertEquals(1, kit.drops(pen).stream().filter(s -> s.m_150930_(ModBlocks.ANIMAL_PEN.m_5456_())).count(), kit.drops(pen).toString());
    }
}
