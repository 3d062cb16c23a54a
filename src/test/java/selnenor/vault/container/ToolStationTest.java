/*
 * Tests the tool station menu opened from a jewel crafting table. open places and uses the block
 * and checks that the menu starts on the CRAFT_JEWELS tab, and the first configured jewel recipe
 * supplies the inputs and output. Crafting is called on the menu directly with the player, the
 * recipe id and false, and the kit's counts are compared afterwards. The stash is saved and
 * restored around each test so that payments taken from it do not carry over.
 */
package selnenor.vault.container;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.container.spi.CurrencyStockMenu;
import selnenor.vault.gear.crafting.recipe.JewelCraftingRecipe;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.modification.ReforgeTagModificationFocus;
import selnenor.vault.stash.VaultStash;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Job 5: the jewel crafting table opens the tool station on its jewel tab; crafting a jewel pays its materials. */
class ToolStationTest {

    private BlockTestKit kit;
    private CompoundTag stashBefore;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
        stashBefore = VaultStash.of(kit.player()).toNbt();
    }

    @AfterEach
    void tearDown() {
        VaultStash.of(kit.player()).readNbt(stashBefore);
        kit.clear();
    }

    private ToolStationContainer open() {
        BlockPos pos = kit.place(ModBlocks.JEWEL_CRAFTING_TABLE);
        kit.use(pos);
        ToolStationContainer menu = (ToolStationContainer) kit.player().f_36096_;
        assertEquals(ToolStationTab.CRAFT_JEWELS, menu.getStartTab());
        return menu;
    }

    private JewelCraftingRecipe firstJewelRecipe() {
        return ModConfigs.JEWEL_CRAFTING_RECIPES.getConfigRecipes().get(0).makeRecipe();
    }

    @Test
    void craftingAJewelTakesItsMaterialsAndGivesTheJewel() {
        ToolStationContainer menu = open();
        JewelCraftingRecipe recipe = firstJewelRecipe();
        // Copies of the inputs are inserted, so the recipe's own stacks keep their counts for the
        // checks after the craft.
        for (ItemStack input : recipe.getInputs()) {
            kit.player().m_150109_().m_36054_(input.m_41777_());
        }
        Item jewel = recipe.getDisplayOutput(0).m_41720_();

        menu.craftJewel(kit.player(), recipe.getId(), false);

        assertEquals(1, kit.count(jewel));
        for (ItemStack input : recipe.getInputs()) {
            assertEquals(0, kit.count(input.m_41720_()), input.toString());
        }
    }

    @Test
    void craftingWithoutMaterialsGivesNothing() {
        ToolStationContainer menu = open();
        JewelCraftingRecipe recipe = firstJewelRecipe();
        ItemStack first = recipe.getInputs().get(0);
        // One fewer than the first input needs, floored at 0 so a count of 0 cannot make a
        // negative stack; for example, a need of 3 gives 2.
        kit.player().m_150109_().m_36054_(new ItemStack(first.m_41720_(), Math.max(0, first.m_41613_() - 1)));

        menu.craftJewel(kit.player(), recipe.getId(), false);

        assertEquals(0, kit.count(recipe.getDisplayOutput(0).m_41720_()));
        // The same shortfall count remains, showing that the failed craft took nothing.
        assertEquals(Math.max(0, first.m_41613_() - 1), kit.count(first.m_41720_()));
    }

    @Test
    void carriedFacetedFociCoverACostOfThatFacet() {
        ToolStationContainer menu = open();
        // Two foci are tagged offense and given to the player, countStock reads the player's stock
        // for that cost list, and receiveStock passes it to the menu. A cost of those two foci is
        // then affordable exactly once: 2 held divided by 2 per craft is 1.
        ItemStack focus = new ItemStack(ModItems.FACETED_FOCUS, 2);
        ReforgeTagModificationFocus.setModifierTag(focus, "offense");
        kit.player().m_150109_().m_36054_(focus.m_41777_());
        menu.receiveStock(CurrencyStockMenu.countStock(kit.player(), List.of(focus)));

        assertEquals(1, menu.affordableTimes(List.of(focus)));
    }
}
