/*
 * Checks crafting at forge-style blocks by placing a block looked up by its ModBlocks field name
 * and using it, so that the player's open menu is a ForgeCraftingMenu. Each test picks the
 * craftable recipe of the given type with the fewest total input items, gives those inputs to the
 * player, sends a VaultForgeRequestCraftMessage, and compares the kit's item counts afterwards.
 * The player's stash is saved as NBT before each test and read back after it, then the kit is
 * cleared, so any stash change made during a test is undone.
 */
package selnenor.vault.container;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.config.recipe.ForgeRecipeType;
import selnenor.vault.container.spi.ForgeCraftingMenu;
import selnenor.vault.gear.crafting.recipe.VaultForgeRecipe;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.VaultForgeRequestCraftMessage;
import selnenor.vault.stash.VaultStash;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Jobs 6 and 20: at the trinket forge, inscription table and relic crafting table the client asks to craft a recipe
 * (VaultForgeRequestCraftMessage); the server takes the materials and hands out the output.
 */
class ForgeCraftingTest {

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

    /**
     * The block comes from the public static ModBlocks field named blockField, so a misspelt CSV
     * value fails with a reflective exception rather than an assertion. Recipes are filtered by
     * canCraft with the player and 0, then the one with the smallest summed input m_41613_ wins.
     * For example, inputs of 3 and 2 sum to 5 and beat a single input of 8. If no recipe matches,
     * an AssertionError naming the type is thrown.
     */
    private VaultForgeRecipe open(String blockField, ForgeRecipeType type) throws ReflectiveOperationException {
        BlockPos pos = kit.place((Block) ModBlocks.class.getField(blockField).get(null));
        kit.use(pos);
        assertInstanceOf(ForgeCraftingMenu.class, kit.player().f_36096_);
        return type.getRecipes().stream().filter(r -> r.canCraft(kit.player(), 0))
                .min(java.util.Comparator.comparingInt(r -> r.getInputs().stream().mapToInt(ItemStack::m_41613_).sum()))
                .orElseThrow(() -> new AssertionError("no craftable " + type + " recipe"));
    }

    /** Gives the stack in pieces no larger than the item's stack size. */
    private void give(ItemStack stack) {
        int left = stack.m_41613_();
        while (left > 0) {
            ItemStack piece = stack.m_41777_();
            // Each piece is a copy sized min(left, m_41741_). A stack of 70 with a limit of 64
            // therefore goes in as 64 and then 6, and a refused insert fails the test instead of
            // losing items.
            piece.m_41764_(Math.min(left, stack.m_41741_()));
            left -= piece.m_41613_();
            assertTrue(kit.player().m_150109_().m_36054_(piece), "inventory full");
        }
    }

    @ParameterizedTest(name = "{0} crafts a {1} recipe")
    @CsvSource({
            "TRINKET_FORGE, FORGED_FOCI",
            "RELIC_CRAFTING_TABLE, COMPANION_RELICS",
    })
    void craftRequestPaysMaterialsAndGivesOutput(String blockField, ForgeRecipeType type) throws ReflectiveOperationException {
        VaultForgeRecipe recipe = open(blockField, type);
        recipe.getInputs().forEach(this::give);
        Item output = recipe.getOutput().m_41720_();

        // The recipe id, 0 and true are passed into the message as they stand. The counts below
        // are read straight after this call, with no ticks in between.
        ModNetwork.sendToServer(new VaultForgeRequestCraftMessage(recipe.getId(), 0, true));

        assertEquals(recipe.getOutput().m_41613_(), kit.count(output), kit.output());
        for (ItemStack input : recipe.getInputs()) {
            // Inputs of the same item as the output are skipped, because the crafted output would
            // make their count nonzero even after they were fully paid.
            if (!input.m_150930_(output)) {
                assertEquals(0, kit.count(input.m_41720_()), input.toString());
            }
        }
    }

    @Test
    void craftRequestWithMissingMaterialsChangesNothing() throws ReflectiveOperationException {
        VaultForgeRecipe recipe = open("TRINKET_FORGE", ForgeRecipeType.FORGED_FOCI);
        // Takes the first input and reduces it with m_41774_(1), so the player holds one item
        // short of that input; the craft is expected to refuse and leave partialCount untouched.
        ItemStack partial = recipe.getInputs().get(0).m_41777_();
        partial.m_41774_(1);
        give(partial);
        int partialCount = partial.m_41613_();

        ModNetwork.sendToServer(new VaultForgeRequestCraftMessage(recipe.getId(), 0, true));

        assertEquals(0, kit.count(recipe.getOutput().m_41720_()));
        assertEquals(partialCount, kit.count(partial.m_41720_()));
    }
}
