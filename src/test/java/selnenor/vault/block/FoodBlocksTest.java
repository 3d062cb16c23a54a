/*
 * Uses a coffee machine and vault sweets through the kit. Results are read from the player's
 * inventory counts, the returned InteractionResult and the block state. The sweets tests change
 * the player's food level through setFood and restore the earlier value in finally, so the level
 * does not carry into other tests.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;

import static org.junit.jupiter.api.Assertions.*;

/** Job 56: the coffee machine turns an empty glass into a drink; vault sweets hand out servings to the hungry. */
class FoodBlocksTest {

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
     * Writes the food data to a tag, overwrites only foodLevel and reads the tag back, so the
     * other food values stay as they were.
     */
    private void setFood(int level) {
        CompoundTag food = new CompoundTag();
        kit.player().m_36324_().m_38719_(food);
        food.m_128405_("foodLevel", level);
        kit.player().m_36324_().m_38715_(food);
    }

    @Test
    void coffeeMachineFillsOneEmptyGlass() {
        BlockPos pos = kit.place(ModBlocks.VAULT_COFFEE);
        kit.hold(new ItemStack(ModItems.EMPTY_GLASS, 3));
        assertEquals(InteractionResult.CONSUME, kit.use(pos));
        // Any one of the three drinks counts; the sum must be exactly 1 whichever drink was given.
        int drinks = kit.count(ModItems.CAFE_VIENNE) + kit.count(ModItems.HOT_CHOCOLATE) + kit.count(ModItems.LATTE_MACCHIATO);
        assertEquals(1, drinks);
        // Of the 3 glasses held, one is used up, leaving 2.
        assertEquals(2, kit.count(ModItems.EMPTY_GLASS));
    }

    @Test
    void coffeeMachineIgnoresOtherItems() {
        BlockPos pos = kit.place(ModBlocks.VAULT_COFFEE);
        kit.hold(new ItemStack(Items.f_42415_));
        assertEquals(InteractionResult.PASS, kit.use(pos));
        assertTrue(kit.held().m_150930_(Items.f_42415_));
    }

    @Test
    void sweetsFeedOneServingPerClickAndVanishAfterTheLast() {
        int foodBefore = kit.player().m_36324_().m_38702_();
        try {
            setFood(2);
            BlockPos pos = kit.place(ModBlocks.VAULT_SWEETS.m_49966_().m_61124_(VaultSweetsBlock.PIECES, 2));
            assertEquals(InteractionResult.SUCCESS, kit.use(pos));
            // From food 2, one serving gives 12, so a serving is worth 10 here.
            assertEquals(12, kit.player().m_36324_().m_38702_());
            // PIECES goes from 2 to 1 after one serving; the next use takes the last piece and the
            // block is gone.
            assertEquals(1, kit.level().m_8055_(pos).m_61143_(VaultSweetsBlock.PIECES));
            kit.use(pos);
            assertTrue(kit.level().m_8055_(pos).m_60795_());
        } finally {
            setFood(foodBefore);
        }
    }

    @Test
    void sweetsRefuseAFullPlayer() {
        int foodBefore = kit.player().m_36324_().m_38702_();
        try {
            // At 20 the use must PASS and leave the default state's 4 pieces untouched.
            setFood(20);
            BlockPos pos = kit.place(ModBlocks.VAULT_SWEETS);
            assertEquals(InteractionResult.PASS, kit.use(pos));
            assertEquals(4, kit.level().m_8055_(pos).m_61143_(VaultSweetsBlock.PIECES));
        } finally {
            setFood(foodBefore);
        }
    }
}
