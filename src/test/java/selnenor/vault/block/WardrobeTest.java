/*
 * Checks that a sneak-click on a placed wardrobe trades the player's worn equipment for the set
 * stored in its block entity without opening a menu. It also checks that the stored set is written
 * to the block entity's saved tag and read back. tearDown undoes the m_20260_(true) state before
 * clearing the kit, so later tests do not start in it.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.entity.WardrobeTileEntity;
import selnenor.vault.init.ModBlocks;

import static org.junit.jupiter.api.Assertions.*;

/** Job 14: sneak-clicking the wardrobe swaps the worn gear set with the stored one, and the stored set is saved. */
class WardrobeTest {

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
    void sneakClickSwapsWornGearWithTheStoredSet() {
        BlockPos pos = kit.place(ModBlocks.WARDROBE);
        WardrobeTileEntity wardrobe = (WardrobeTileEntity) kit.tile(pos);
        kit.player().m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42476_));
        // This is set before use so that the click takes the swap path; the menu-identity
        // assertion below confirms that no menu opened.
        kit.player().m_20260_(true);

        kit.use(pos);
        assertTrue(kit.player().m_6844_(EquipmentSlot.HEAD).m_41619_());
        assertTrue(wardrobe.getEquipment(EquipmentSlot.HEAD).m_150930_(Items.f_42476_));
        assertSame(kit.player().f_36095_, kit.player().f_36096_, "sneaking swaps without opening the menu");

        // On the second click the wardrobe holds the HEAD item and the player wears only a CHEST
        // item. The swap returns the HEAD item to the player and stores the CHEST item, which
        // leaves the wardrobe's HEAD slot empty.
        kit.player().m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42487_));
        kit.use(pos);
        assertTrue(kit.player().m_6844_(EquipmentSlot.HEAD).m_150930_(Items.f_42476_));
        assertTrue(wardrobe.getEquipment(EquipmentSlot.CHEST).m_150930_(Items.f_42487_));
        assertTrue(wardrobe.getEquipment(EquipmentSlot.HEAD).m_41619_());
    }

    @Test
    void storedSetSurvivesSaveAndLoad() {
        BlockPos pos = kit.place(ModBlocks.WARDROBE);
        kit.player().m_8061_(EquipmentSlot.FEET, new ItemStack(Items.f_42415_));
        kit.player().m_20260_(true);
        kit.use(pos);

        // A new block entity is built from the placed one's saved tag, so the check reads only
        // what the save wrote and not the live object.
        BlockEntity loaded = BlockEntity.m_155241_(pos, kit.level().m_8055_(pos), kit.tile(pos).m_187482_());
        assertTrue(((WardrobeTileEntity) loaded).getEquipment(EquipmentSlot.FEET).m_150930_(Items.f_42415_));
    }
}
