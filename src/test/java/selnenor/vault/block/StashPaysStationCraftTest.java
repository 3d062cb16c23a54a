/*
 * Checks that a jewel craft request to the station's server handler spends materials from the
 * player's vault stash. The first input of the first configured jewel recipe goes only into the
 * stash and the rest into the carried inventory. The station is then opened, a craftJewel message
 * is sent, and the jewel count, the stash stock and the open menu are checked. The stash tag is
 * saved before each test and written back after it.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.container.ToolStationContainer;
import selnenor.vault.gear.crafting.recipe.JewelCraftingRecipe;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ServerboundToolStationActionMessage;
import selnenor.vault.stash.StationStash;
import selnenor.vault.stash.VaultStash;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 26 (blocks) through job 5: the station's dock counts the stash as stock, and a craft request whose materials sit
 * only in the stash is paid from it; before, the server counted and spent the carried items alone.
 */
class StashPaysStationCraftTest {

    private BlockTestKit kit;
    private CompoundTag stashBefore;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
        // Saved because the test inserts into the player's stash, which would otherwise carry over
        // into later tests.
        stashBefore = VaultStash.of(kit.player()).toNbt();
    }

    @AfterEach
    void tearDown() {
        VaultStash.of(kit.player()).readNbt(stashBefore);
        kit.clear();
    }

    @Test
    void jewelCraftRequestIsPaidFromTheStash() {
        JewelCraftingRecipe recipe = ModConfigs.JEWEL_CRAFTING_RECIPES.getConfigRecipes().get(0).makeRecipe();
        ItemStack stashed = recipe.getInputs().get(0);
        // The insert must leave an empty remainder, so the whole first input sits in the stash and
        // nowhere else.
        assertTrue(VaultStash.insert(VaultStash.of(kit.player()), stashed.m_41777_(), false).m_41619_());
        for (ItemStack input : recipe.getInputs().subList(1, recipe.getInputs().size())) {
            kit.player().m_150109_().m_36054_(input.m_41777_());
        }
        BlockPos pos = kit.place(ModBlocks.JEWEL_CRAFTING_TABLE);
        kit.use(pos);
        ToolStationContainer menu = (ToolStationContainer) kit.player().f_36096_;
        // Read after the insert, so after the craft the expected stock is this figure less the
        // input's count.
        long held = StationStash.available(kit.player(), stashed);
        Item jewel = recipe.getDisplayOutput(0).m_41720_();

        ModNetwork.sendToServer(ServerboundToolStationActionMessage.craftJewel(recipe.getId(), false));

        assertEquals(1, kit.count(jewel));
        assertEquals(held - stashed.m_41613_(), StationStash.available(kit.player(), stashed));
        // The menu must still be valid for the player after the craft, showing that the request
        // did not close the station.
        assertTrue(menu.m_6875_(kit.player()));
    }
}
