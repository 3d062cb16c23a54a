/*
 * Checks that the crystal workbench keeps one crystal between visits. A bench is placed and
 * opened, and two vault crystals are put in inventory slots 9 and 10. Two quick-moves follow,
 * after which the kit must count exactly one crystal. Closing the menu must keep that count,
 * reopening must show the crystal, and a block entity loaded from the bench's saved tag must hold
 * it in the workspace's crystal slot. Each test gets a fresh kit, which is cleared afterwards.
 */
package selnenor.vault.container;

import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.block.entity.CrystalWorkbenchWorkspace;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 2: a crystal shift-clicked into the crystal workbench goes into the crystal slot and stays in the bench's
 * workspace after the menu closes, through a reopen and a save; a second crystal does not replace it.
 */
class CrystalWorkbenchTest {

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
     * Using the block makes its menu the player's open container, which is then read back and
     * cast.
     */
    private CrystalWorkbenchContainer open(BlockPos pos) {
        kit.use(pos);
        return (CrystalWorkbenchContainer) kit.player().f_36096_;
    }

    @Test
    void crystalStaysInTheBenchBetweenVisits() {
        BlockPos pos = kit.place(ModBlocks.CRYSTAL_WORKBENCH);
        CrystalWorkbenchContainer menu = open(pos);
        kit.player().m_150109_().m_6836_(9, new ItemStack(ModItems.VAULT_CRYSTAL));
        kit.player().m_150109_().m_6836_(10, new ItemStack(ModItems.VAULT_CRYSTAL));

        menu.m_150399_(0, 0, ClickType.QUICK_MOVE, kit.player());
        assertTrue(menu.getCrystal().m_150930_(ModItems.VAULT_CRYSTAL));
        menu.m_150399_(1, 0, ClickType.QUICK_MOVE, kit.player());
        assertEquals(1, kit.count(ModItems.VAULT_CRYSTAL), "the crystal slot holds one crystal");

        // After the menu closes, the count must stay 1 and a fresh open must show the crystal, so
        // it is held by the bench rather than the menu.
        kit.player().m_6915_();
        assertEquals(1, kit.count(ModItems.VAULT_CRYSTAL));
        assertTrue(open(pos).getCrystal().m_150930_(ModItems.VAULT_CRYSTAL));

        // A new block entity is loaded from the placed one's saved tag, so this checks the save
        // and load round trip rather than the live object.
        BlockEntity loaded = BlockEntity.m_155241_(pos, kit.level().m_8055_(pos), kit.tile(pos).m_187482_());
        CrystalWorkbenchWorkspace saved = ((CrystalWorkbenchWorkspace.Holder) loaded).getCrystalWorkbenchWorkspace();
        assertTrue(saved.m_8020_(CrystalWorkbenchWorkspace.CRYSTAL_SLOT).m_150930_(ModItems.VAULT_CRYSTAL));
    }
}
