/*
 * Checks two pedestal blocks. The treasure pedestal takes one item from a held stack of 16 and
 * hands it back to an empty hand. For the shop pedestal, shopSelling sets up a sale with the
 * ability flag f_35937_ on, the offer in the main hand and the price in the off hand. A buyer then
 * pays from the inventory, or is refused if short.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.entity.TreasurePedestalTileEntity;
import selnenor.vault.init.ModBlocks;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 30: a display pedestal takes one of the held item and gives it back; a shop pedestal set up by a builder sells its
 * offer for the price once, and refuses a buyer who cannot pay.
 */
class PedestalsTest {

    private BlockTestKit kit;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
    }

    @AfterEach
    void tearDown() {
        // Resets the flag and off hand that shopSelling sets, covering a test that fails before
        // shopSelling clears them itself.
        kit.player().m_150110_().f_35937_ = false;
        kit.player().m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
        kit.clear();
    }

    @Test
    void displayPedestalTakesOneAndGivesItBack() {
        BlockPos pos = kit.place(ModBlocks.TREASURE_PEDESTAL);
        TreasurePedestalTileEntity pedestal = (TreasurePedestalTileEntity) kit.tile(pos);
        kit.hold(new ItemStack(Items.f_42415_, 16));
        kit.use(pos);
        assertEquals(15, kit.held().m_41613_());
        assertEquals(1, pedestal.getContained().m_41613_());

        kit.hold(ItemStack.f_41583_);
        kit.use(pos);
        assertTrue(pedestal.getContained().m_41619_());
        assertTrue(kit.held().m_150930_(Items.f_42415_));
        assertEquals(1, kit.held().m_41613_());
    }

    /**
     * Places a shop pedestal and uses it once as its builder. It then clears the flag and both
     * hands, so later uses act as a buyer, and returns the position.
     */
    private BlockPos shopSelling(ItemStack offer, ItemStack price) {
        BlockPos pos = kit.place(ModBlocks.SHOP_PEDESTAL);
        kit.player().m_150110_().f_35937_ = true;
        kit.hold(offer);
        kit.player().m_21008_(InteractionHand.OFF_HAND, price);
        kit.use(pos);
        kit.player().m_150110_().f_35937_ = false;
        kit.hold(ItemStack.f_41583_);
        kit.player().m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
        return pos;
    }

    @Test
    void shopPedestalSellsItsOfferOnceForThePrice() {
        BlockPos pos = shopSelling(new ItemStack(Items.f_42455_, 2), new ItemStack(ModBlocks.VAULT_BRONZE, 3));
        // 5 bronze against a price of 3 leaves 2 after one purchase.
        kit.player().m_150109_().m_36054_(new ItemStack(ModBlocks.VAULT_BRONZE, 5));

        kit.use(pos);

        assertEquals(2, kit.count(ModBlocks.VAULT_BRONZE));
        // The bought offer comes out as items dropped at the pedestal, not into the inventory.
        assertTrue(kit.drops(pos).stream().anyMatch(s -> s.m_150930_(Items.f_42455_) && s.m_41613_() == 2), kit.drops(pos).toString());
        // ACTIVE turning false marks the pedestal as sold out.
        assertFalse(kit.level().m_8055_(pos).m_61143_(ShopPedestalBlock.ACTIVE));
    }

    @Test
    void shopPedestalRefusesABuyerWhoCannotPay() {
        BlockPos pos = shopSelling(new ItemStack(Items.f_42455_, 2), new ItemStack(ModBlocks.VAULT_BRONZE, 3));
        // 2 bronze is one short of 3, so the count stays at 2, nothing drops and the pedestal
        // stays ACTIVE.
        kit.player().m_150109_().m_36054_(new ItemStack(ModBlocks.VAULT_BRONZE, 2));

        kit.use(pos);

        assertEquals(2, kit.count(ModBlocks.VAULT_BRONZE));
        assertTrue(kit.drops(pos).isEmpty());
        assertTrue(kit.level().m_8055_(pos).m_61143_(ShopPedestalBlock.ACTIVE));
        assertTrue(kit.output().contains("You need "), kit.output());
    }
}
