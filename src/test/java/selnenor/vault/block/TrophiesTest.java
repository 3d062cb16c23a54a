/*
 * Places herald trophies from item stacks whose BlockEntityTag carries a variant name, an owner
 * name and a time, and checks that the block state and the tile entity take these on. Breaking the
 * block must drop a single item that records the variant as its ordinal in CustomModelData. Placed
 * again, that item must restore the same variant, time and owner. A stack with no tag at all
 * places as bronze.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.entity.HeraldTrophyTileEntity;
import selnenor.vault.init.ModBlocks;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Job 55: a herald trophy placed from its item takes the item's variant and record, and breaking it drops them again. */
class TrophiesTest {

    private BlockTestKit kit;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
    }

    @AfterEach
    void tearDown() {
        kit.clear();
    }

    /**
     * Writes the block entity data under BlockEntityTag, the key the placed tile reads from.
     * Variant is a lowercase name, and "gold" must become the GOLD value of the block's VARIANT
     * property.
     */
    private static ItemStack trophy(String variant, int time) {
        ItemStack stack = new ItemStack(ModBlocks.HERALD_TROPHY);
        CompoundTag data = stack.m_41698_("BlockEntityTag");
        data.m_128359_("Variant", variant);
        data.m_128359_(HeraldTrophyTileEntity.NBT_OWNER_NAME, "Champion");
        data.m_128405_(HeraldTrophyTileEntity.NBT_TIME, time);
        return stack;
    }

    @Test
    void trophySurvivesBreakingAndPlacingAgain() {
        BlockPos pos = kit.placeFrom(trophy("gold", 1234));
        assertEquals(HeraldTrophyBlock.Variant.GOLD, kit.level().m_8055_(pos).m_61143_(HeraldTrophyBlock.VARIANT));
        assertEquals(1234, ((HeraldTrophyTileEntity) kit.tile(pos)).getTime());

        BlockState state = kit.level().m_8055_(pos);
        // Calls the block's break callback directly for the player, instead of only changing the
        // block in the level; kit.drops then collects what fell at pos.
        state.m_60734_().m_5707_(kit.level(), pos, state, kit.player());
        List<ItemStack> drops = kit.drops(pos);
        assertEquals(1, drops.size());
        ItemStack dropped = drops.get(0);
        // GOLD's position in the Variant enum is what the dropped item stores as CustomModelData.
        assertEquals(HeraldTrophyBlock.Variant.GOLD.ordinal(), dropped.m_41783_().m_128451_("CustomModelData"));

        // Placing the dropped item must bring back all three values: variant, time and owner.
        BlockPos again = kit.placeFrom(dropped.m_41777_());
        assertEquals(HeraldTrophyBlock.Variant.GOLD, kit.level().m_8055_(again).m_61143_(HeraldTrophyBlock.VARIANT));
        HeraldTrophyTileEntity replaced = (HeraldTrophyTileEntity) kit.tile(again);
        assertEquals(1234, replaced.getTime());
        assertEquals("Champion", replaced.getOwnerNickname());
    }

    @Test
    void trophyWithoutVariantIsBronze() {
        // With no tag to read, BRONZE is the variant that the block falls back to.
        BlockPos pos = kit.placeFrom(new ItemStack(ModBlocks.HERALD_TROPHY));
        assertEquals(HeraldTrophyBlock.Variant.BRONZE, kit.level().m_8055_(pos).m_61143_(HeraldTrophyBlock.VARIANT));
    }
}
