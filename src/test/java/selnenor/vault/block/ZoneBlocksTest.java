/*
 * Checks the demagnetizer's zone sizes. A plain click reports a 5 by 5 by 5 zone in the kit's
 * output, and sneak-clicks step the size up and wrap it back. The size survives a save and load,
 * and a click with an item in hand returns PASS without changing the size.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.entity.DemagnetizerTileEntity;
import selnenor.vault.init.ModBlocks;

import static org.junit.jupiter.api.Assertions.*;

/** Job 49: an empty-hand click on the demagnetizer shows its zone; sneak-clicks step through the zone sizes, kept on save. */
class ZoneBlocksTest {

    private BlockTestKit kit;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
    }

    @AfterEach
    void tearDown() {
        kit.player().m_20260_(false);
        kit.clear();
    }

    @Test
    void sneakClicksCycleTheZoneSizeAndWrapAround() {
        BlockPos pos = kit.place(ModBlocks.DEMAGNETIZER);
        DemagnetizerTileEntity zone = (DemagnetizerTileEntity) kit.tile(pos);
        kit.use(pos);
        assertTrue(kit.output().contains("in this 5 x 5 x 5 zone"), kit.output());

        kit.player().m_20260_(true);
        kit.use(pos);
        assertEquals(7, zone.getZoneSize());
        assertTrue(kit.output().contains("in this 7 x 7 x 7 zone"), kit.output());
        // One sneak-click took 5 to 7, and five more must return to 5. Six steps complete a full
        // cycle, so the cycle holds six sizes.
        for (int i = 0; i < 5; i++) {
            kit.use(pos);
        }
        assertEquals(5, zone.getZoneSize());
    }

    @Test
    void zoneSizeIsSavedAndAHeldItemPassesTheClick() {
        BlockPos pos = kit.place(ModBlocks.DEMAGNETIZER);
        kit.player().m_20260_(true);
        kit.use(pos);
        kit.use(pos);
        // Two sneak-clicks take 5 to 7 to 9. The block entity rebuilt from the saved tag must also
        // hold 9.
        BlockEntity loaded = BlockEntity.m_155241_(pos, kit.level().m_8055_(pos), kit.tile(pos).m_187482_());
        assertEquals(9, ((DemagnetizerTileEntity) loaded).getZoneSize());

        // With an item held, use must return PASS and leave the live size at 9.
        kit.hold(new ItemStack(Items.f_42415_));
        assertEquals(InteractionResult.PASS, kit.use(pos));
        assertEquals(9, ((DemagnetizerTileEntity) kit.tile(pos)).getZoneSize());
    }
}
