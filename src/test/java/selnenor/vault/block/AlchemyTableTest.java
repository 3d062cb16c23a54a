/*
 * Checks that using the alchemy table refills a vault potion to the player's maximum charges and
 * reports it, and that a potion already at its maximum gets no refill message. Each test gets a
 * fresh kit, and the kit's clear afterwards removes the placed table and puts the player's
 * inventory back.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.container.AlchemyTableContainer;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.bottle.BottleItem;

import static org.junit.jupiter.api.Assertions.*;

/** Job 19: using the alchemy table refills the carried vault potion to its full charges, then opens the table. */
class AlchemyTableTest {

    /**
     * Recreated before each test, so each test keeps its own list of placed blocks and its own
     * saved inventory.
     */
    private BlockTestKit kit;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
    }

    @AfterEach
    void tearDown() {
        kit.clear();
    }

    @Test
    void tableRefillsAnEmptiedPotion() {
        BlockPos pos = kit.place(ModBlocks.ALCHEMY_TABLE);
        ItemStack potion = BottleItem.create();
        BottleItem.setCharges(potion, 0);
        kit.player().m_150109_().m_6836_(9, potion);
        // The maximum is read for this player before the use, and the refill must reach exactly
        // this value; requiring it to be positive keeps a zero-charge potion from counting as
        // already full.
        int max = BottleItem.getMaxCharges(kit.player(), potion);
        assertTrue(max > 0);

        kit.use(pos);

        // The stack is read back from the same slot instead of reusing potion, so the check holds
        // whether the table changes the stack or replaces it.
        ItemStack after = kit.player().m_150109_().m_8020_(9);
        assertEquals(max, BottleItem.getCharges(kit.player(), after));
        assertTrue(kit.output().contains("Potion refilled"), kit.output());
        assertInstanceOf(AlchemyTableContainer.class, kit.player().f_36096_);
    }

    @Test
    void fullPotionIsLeftAlone() {
        BlockPos pos = kit.place(ModBlocks.ALCHEMY_TABLE);
        ItemStack potion = BottleItem.create();
        kit.player().m_150109_().m_6836_(9, potion);
        BottleItem.setCharges(potion, BottleItem.getMaxCharges(kit.player(), potion));

        kit.use(pos);

        // Only the message is checked: a potion already at its maximum is expected to produce no
        // refill notice.
        assertFalse(kit.output().contains("Potion refilled"), kit.output());
    }
}
