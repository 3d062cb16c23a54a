/*
 * Checks the diffuser through its tile entity's oversized input and output inventories, whose
 * slots hold an item together with a count that can go past a normal stack. One cycle is
 * DIFFUSE_TICKS ticks: three diamonds in become two, and one soul dust comes out. When the block
 * is replaced through the level, it must drop exactly one item. Placing that item again must
 * restore all 300 input diamonds.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.entity.VaultDiffuserTileEntity;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 12: the diffuser turns one input item into soul dust per working cycle, and its contents travel with the block
 * item when it is broken and placed again.
 */
class VaultDiffuserTest {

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
    void eachCycleTurnsOneInputIntoSoulDust() {
        BlockPos pos = kit.place(ModBlocks.VAULT_DIFFUSER);
        VaultDiffuserTileEntity diffuser = (VaultDiffuserTileEntity) kit.tile(pos);
        diffuser.getInputInventory().setOverSizedStack(0, new OverSizedItemStack(new ItemStack(Items.f_42415_), 3));

        // Exactly DIFFUSE_TICKS ticks, so the counts below reflect a single cycle: 3 in becomes 2
        // in and 1 out.
        for (int t = 0; t < VaultDiffuserTileEntity.DIFFUSE_TICKS; t++) {
            kit.tick(pos);
        }

        assertEquals(2, diffuser.getInputInventory().getOverSizedStack(0).amount());
        OverSizedItemStack output = diffuser.getOutputInventory().getOverSizedStack(0);
        assertTrue(output.stack().m_150930_(ModItems.SOUL_DUST));
        assertEquals(1, output.amount());
    }

    @Test
    void contentsTravelWithTheBrokenBlock() {
        BlockPos pos = kit.place(ModBlocks.VAULT_DIFFUSER);
        ((VaultDiffuserTileEntity) kit.tile(pos)).getInputInventory()
                .setOverSizedStack(0, new OverSizedItemStack(new ItemStack(Items.f_42415_), 300));

        // Replaces the block through the level instead of breaking it as a player, and the
        // contents must still come back as a single drop.
        kit.level().m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        List<ItemStack> drops = kit.drops(pos);
        assertEquals(1, drops.size(), drops.toString());

        // The dropped item is placed back to see whether it carries the inventory.
        BlockPos again = kit.placeFrom(drops.get(0).m_41777_());
        OverSizedItemStack restored = ((VaultDiffuserTileEntity) kit.tile(again)).getInputInventory().getOverSizedStack(0);
        assertTrue(restored.stack().m_150930_(Items.f_42415_));
        // 300 is far above a normal stack, so the oversized count must survive the round trip in
        // full.
        assertEquals(300, restored.amount());
    }
}
