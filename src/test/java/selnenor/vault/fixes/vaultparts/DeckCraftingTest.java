package selnenor.vault.fixes.vaultparts;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.VaultMod;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.config.recipe.ForgeRecipeType;
import selnenor.vault.container.DeckCraftingContainer;
import selnenor.vault.gear.crafting.recipe.VaultForgeRecipe;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.CardDeckItem;
import selnenor.vault.network.message.VaultForgeRequestCraftMessage;
import selnenor.vault.skill.PlayerVaultStats;
import selnenor.vault.world.data.PlayerVaultStatsData;

import static org.junit.jupiter.api.Assertions.*;

/** Issue 31.7: sneaking at the deck crafting station opens its deck recipes, and a starter deck request crafts one. */
class DeckCraftingTest {

    private final BlockTestKit kit = new BlockTestKit();
    private final PlayerVaultStats stats = PlayerVaultStatsData.get(kit.player().m_20194_()).getVaultStats(kit.player());
    private final int levelBefore = stats.getVaultLevel();
    private final int expBefore = stats.getExp();

    @AfterEach
    void tearDown() {
        kit.player().m_20260_(false);
        stats.setLevelAndExp(kit.player().m_20194_(), levelBefore, expBefore);
        kit.clear();
    }

    @Test
    void aStarterDeckIsCraftedFromItsMaterials() {
        BlockPos pos = kit.place(ModBlocks.DECK_CRAFTING_STATION);
        kit.player().m_20260_(true);
        kit.use(pos);
        assertInstanceOf(DeckCraftingContainer.class, kit.player().f_36096_);

        VaultForgeRecipe recipe = ForgeRecipeType.DECK.getRecipe(VaultMod.id("starter_deck"));
        stats.setVaultLevel(kit.player().m_20194_(), 50);
        recipe.getInputs().forEach(input -> assertTrue(kit.player().m_150109_().m_36054_(input.m_41777_())));

        ModNetwork.sendToServer(new VaultForgeRequestCraftMessage(recipe.getId(), 50, true));

        assertEquals(1, kit.count(ModItems.CARD_DECK), kit.output());
        recipe.getInputs().forEach(input -> assertEquals(0, kit.count(input.m_41720_())));
        for (int i = 0; i < kit.player().m_150109_().m_6643_(); i++) {
            ItemStack stack = kit.player().m_150109_().m_8020_(i);
            if (stack.m_150930_(ModItems.CARD_DECK)) {
                assertTrue(CardDeckItem.hasCardDeck(stack), "the deck holds its cards");
            }
        }
    }
}
