/*
 * Two tests drive the crystal workbench container on the server through a per-test kit. The first
 * stocks an inscription table with three pieces and uses it. The menu that opens must start on the
 * Inscriptions tab and report migration, and the table must end empty. The second puts inputs in
 * the player's inventory, opens a workbench and uses craft to select recipes and collect results.
 * Each test closes the player's menu and clears the kit in finally.
 */
package selnenor.vault.block;

import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.InscriptionTableTileEntity;
import selnenor.vault.container.CrystalWorkbenchContainer;
import selnenor.vault.container.crystal.CrystalWorkbenchTab;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.InfusedCatalystItem;
import selnenor.vault.item.data.InscriptionData;

import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The inscription table opens the crystal workbench on its Inscriptions tab and hands what it
 * held over; crafting there gives rolled inscriptions and catalysts.
 */
class CraftTabsTest {

    @Test
    void theInscriptionTableLeadsToTheInscriptionsTabHandingOverItsInputs() {
        BlockTestKit kit = new BlockTestKit();
        try {
            BlockPos pos = kit.place(ModBlocks.INSCRIPTION_TABLE);
            ((InscriptionTableTileEntity) kit.tile(pos)).getInventory().setOverSizedStack(0, OverSizedItemStack.of(new ItemStack(ModItems.INSCRIPTION_PIECE, 3)));
            kit.use(pos);
            CrystalWorkbenchContainer bench = assertInstanceOf(CrystalWorkbenchContainer.class, kit.player().f_36096_);
            assertEquals(CrystalWorkbenchTab.INSCRIPTIONS, bench.getStartTab());
            assertTrue(bench.wasMigrated());
            // The table must be empty afterwards, so the items moved into the workbench rather
            // than being copied.
            assertTrue(((InscriptionTableTileEntity) kit.tile(pos)).getInventory().m_7983_());
        } finally {
            // Closes whatever menu the use opened before clearing the kit, even after a failed
            // assertion.
            kit.player().m_6915_();
            kit.clear();
        }
    }

    @Test
    void craftedInscriptionsAndCatalystsAreRolled() {
        BlockTestKit kit = new BlockTestKit();
        try {
            // Inputs placed in the player's inventory for the two crafts below.
            kit.player().m_150109_().m_36054_(new ItemStack(ModItems.INSCRIPTION_PIECE, 4));
            kit.player().m_150109_().m_36054_(new ItemStack(ModItems.VAULT_DIAMOND, 2));
            kit.use(kit.place(ModBlocks.CRYSTAL_WORKBENCH));
            CrystalWorkbenchContainer bench = (CrystalWorkbenchContainer) kit.player().f_36096_;

            ItemStack inscription = craft(kit, bench, CrystalWorkbenchTab.INSCRIPTIONS, "inscription_omega");
            InscriptionData data = InscriptionData.from(inscription);
            // An omega inscription should roll exactly one room, and its time must be set.
            assertEquals(1, data.getSize(), "one omega room");
            assertNotNull(data.getTime());

            ItemStack catalyst = craft(kit, bench, CrystalWorkbenchTab.CATALYSTS, "catalyst_gilded_cascade");
            assertEquals(java.util.List.of(VaultMod.id("gilded_cascade")), InfusedCatalystItem.getModifiers(catalyst));
            assertTrue(InfusedCatalystItem.getSize(catalyst).isPresent());
            // The catalyst's tag must have no pool key; only the modifier list and a size are
            // expected on it.
            assertFalse(catalyst.m_41783_().m_128441_("pool"));
        } finally {
            kit.player().m_6915_();
            kit.clear();
        }
    }

    /**
     * Shows the tab, selects the recipe by its full id and refreshes the menu through m_38946_. It
     * then clicks the craft result slot with a pickup, so the result lands on the cursor. The
     * cursor stack is read and then set empty, so the next craft starts with nothing carried.
     */
    private static ItemStack craft(BlockTestKit kit, CrystalWorkbenchContainer bench, CrystalWorkbenchTab tab, String recipe) {
        bench.showTab(tab);
        bench.getCraft().select(kit.player(), tab, VaultMod.id(recipe).toString());
        bench.m_38946_();
        bench.m_150399_(CrystalWorkbenchContainer.CRAFT_RESULT_SLOT_INDEX, 0, ClickType.PICKUP, kit.player());
        ItemStack taken = bench.m_142621_();
        bench.m_142503_(ItemStack.f_41583_);
        return taken;
    }
}
