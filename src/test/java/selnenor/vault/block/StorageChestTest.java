/*
 * Opens storage-mode vault chests through the kit and moves stacks into them with shift-clicks on
 * the menu. The test relies on the chest's slots coming first in the menu, so inventory slot 9
 * sits at menu index chestSlots, slot 10 at chestSlots + 1, and so on. Results are read from the
 * tile's storage for the player.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.entity.VaultStorageChestTileEntity;
import selnenor.vault.container.VaultStorageChestContainer;
import selnenor.vault.init.ModBlocks;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 27: a storage chest opens its counted-storage menu; shift-clicking stacks in piles them into one oversized slot
 * up to the kind's stacks of that item's own stack size, a kind that takes only jewels refuses anything else, and a
 * player's enigma chests all show the same storage.
 */
class StorageChestTest {

    private BlockTestKit kit;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
    }

    @AfterEach
    void tearDown() {
        kit.clear();
    }

    private VaultStorageChestContainer open(Block chest) {
        // The placed state has STORAGE set to true, and the menu that use opens is read from the
        // player afterwards.
        BlockPos pos = kit.place(chest.m_49966_().m_61124_(VaultChestBlock.STORAGE, true));
        kit.use(pos);
        return (VaultStorageChestContainer) kit.player().f_36096_;
    }

    @Test
    void shiftClickedStacksPileIntoOneChestSlot() {
        VaultStorageChestContainer menu = open(ModBlocks.WOODEN_CHEST);
        int chestSlots = menu.getKind().getSlotCount();
        kit.player().m_150109_().m_6836_(9, new ItemStack(Items.f_41837_, 64));
        kit.player().m_150109_().m_6836_(10, new ItemStack(Items.f_41837_, 64));

        // QUICK_MOVE is the shift-click; chestSlots indexes the first player slot after the
        // chest's own slots, which holds the stack put in inventory slot 9.
        menu.m_150399_(chestSlots, 0, ClickType.QUICK_MOVE, kit.player());
        menu.m_150399_(chestSlots + 1, 0, ClickType.QUICK_MOVE, kit.player());

        VaultStorageChestTileEntity chest = (VaultStorageChestTileEntity) kit.tile(menu.getChestPos());
        assertEquals(0, kit.count(Items.f_41837_));
        // Both stacks of 64 pile into slot 0, giving 128 there and leaving slot 1 empty, so the
        // slot's cap is above the normal stack of 64.
        assertEquals(128, chest.getStorageFor(kit.player()).m_8020_(0).m_41613_());
        assertTrue(chest.getStorageFor(kit.player()).m_8020_(1).m_41619_());
    }

    @Test
    void jewelOnlyChestRefusesOtherItems() {
        VaultStorageChestContainer menu = open(ModBlocks.GILDED_CHEST);
        int chestSlots = menu.getKind().getSlotCount();
        kit.player().m_150109_().m_6836_(9, new ItemStack(Items.f_41837_, 64));

        // The gilded chest takes only jewels, so the shift-click leaves all 64 in the player's
        // inventory.
        menu.m_150399_(chestSlots, 0, ClickType.QUICK_MOVE, kit.player());

        assertEquals(64, kit.count(Items.f_41837_));
    }

    @Test
    void slotHoldsItsStacksCountOfTheItemsOwnStackSize() {
        VaultStorageChestContainer menu = open(ModBlocks.HARDENED_CHEST);
        int chestSlots = menu.getKind().getSlotCount();
        // perSlot is the cap for the test's item, which is placed in stacks of 16, and one stack
        // more than fits is moved in. For example, a cap of 64 gives 64 / 16 + 1 = 5 stacks or 80
        // items: 64 fill slot 0 and the extra 16 start slot 1.
        int perSlot = menu.getKind().getMaxCountInSlot(new ItemStack(Items.f_42584_));
        int stacks = perSlot / 16 + 1;
        for (int i = 0; i < stacks; i++) {
            kit.player().m_150109_().m_6836_(9 + i, new ItemStack(Items.f_42584_, 16));
        }

        for (int i = 0; i < stacks; i++) {
            menu.m_150399_(chestSlots + i, 0, ClickType.QUICK_MOVE, kit.player());
        }

        VaultStorageChestTileEntity chest = (VaultStorageChestTileEntity) kit.tile(menu.getChestPos());
        assertEquals(perSlot, chest.getStorageFor(kit.player()).m_8020_(0).m_41613_());
        assertEquals(16, chest.getStorageFor(kit.player()).m_8020_(1).m_41613_());
        assertEquals(0, kit.count(Items.f_42584_));
    }

    @Test
    void enigmaChestsOfOnePlayerShareTheirContents() {
        VaultStorageChestContainer first = open(ModBlocks.ENIGMA_CHEST);
        int chestSlots = first.getKind().getSlotCount();
        kit.player().m_150109_().m_6836_(9, new ItemStack(Items.f_42415_, 20));
        first.m_150399_(chestSlots, 0, ClickType.QUICK_MOVE, kit.player());

        VaultStorageChestContainer second = open(ModBlocks.ENIGMA_CHEST);
        VaultStorageChestTileEntity other = (VaultStorageChestTileEntity) kit.tile(second.getChestPos());
        try {
            assertNotEquals(first.getChestPos(), second.getChestPos());
            assertEquals(20, other.getStorageFor(kit.player()).m_8020_(0).m_41613_());
        } finally {
            // Enigma storage is shared per player, so it is cleared here; otherwise the 20 items
            // would appear in later tests' enigma chests.
            other.getStorageFor(kit.player()).m_6211_();
        }
    }
}
