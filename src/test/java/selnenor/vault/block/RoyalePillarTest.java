/*
 * Places a royale pillar and uses it with four diamonds held, checking that they move into the
 * pillar's held item. A second use with another item must leave that item in hand. After
 * MAX_CONSUME_TICKS ticks the stack must still be held, and one more tick must drop all four
 * diamonds at the pillar.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.entity.VaultRoyalePillarTileEntity;
import selnenor.vault.init.ModBlocks;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 33: the royale pillar takes the held stack, counts down, and (with no objective consuming it) drops it back above
 * itself; while it holds something it takes nothing else.
 */
class RoyalePillarTest {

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
    void heldStackIsTakenCountedDownAndDroppedBack() {
        BlockPos pos = kit.place(ModBlocks.VAULT_ROYALE_PILLAR);
        VaultRoyalePillarTileEntity pillar = (VaultRoyalePillarTileEntity) kit.tile(pos);
        kit.hold(new ItemStack(Items.f_42415_, 4));
        kit.use(pos);
        assertTrue(kit.held().m_41619_());
        assertEquals(4, pillar.getHeldItem().m_41613_());

        kit.hold(new ItemStack(Items.f_42455_));
        kit.use(pos);
        assertTrue(kit.held().m_150930_(Items.f_42455_), "an occupied pillar takes nothing");

        for (int t = 0; t < VaultRoyalePillarTileEntity.MAX_CONSUME_TICKS; t++) {
            kit.tick(pos);
        }
        // The stack is still held after exactly MAX_CONSUME_TICKS ticks; the tick after that is
        // the one that releases it.
        assertFalse(pillar.getHeldItem().m_41619_());
        kit.tick(pos);
        assertTrue(pillar.getHeldItem().m_41619_());
        assertEquals(4, kit.drops(pos).stream().filter(s -> s.m_150930_(Items.f_42415_)).mapToInt(ItemStack::m_41613_).sum());
    }
}
