/*
 * The deck forge's recipes, the tabs they are listed under and the research that opens decks.
 */
package selnenor.vault.config.recipe;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.entry.recipe.ConfigDeckRecipe;
import selnenor.vault.gear.crafting.recipe.DeckForgeRecipe;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.CardDeckItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class DeckCraftingRecipesConfig extends ForgeRecipesConfig<ConfigDeckRecipe, DeckForgeRecipe> {
    @Expose
    private String deckResearchName;
    @Expose
    private final List<DeckCraftingTab> tabs = new ArrayList<>();
    @Expose
    private final List<ConfigDeckRecipe> recipes = new ArrayList<>();

    public DeckCraftingRecipesConfig() {
        super(ForgeRecipeType.DECK);
    }

    @Override
    public List<ConfigDeckRecipe> getConfigRecipes() {
        return this.recipes;
    }

    public String getDeckResearchName() {
        return this.deckResearchName;
    }

    public List<DeckCraftingTab> getTabs() {
        return this.tabs;
    }

    public Optional<ConfigDeckRecipe> getConfigRecipe(ResourceLocation id) {
        return this.recipes.stream().filter(recipe -> recipe.getId().equals(id)).findFirst();
    }

    @Override
    protected void reset() {
        this.deckResearchName = "Decks";
        this.tabs.clear();
        this.tabs.add(new DeckCraftingTab("decks", "Decks", null, true));
        this.recipes.clear();

        ItemStack deck = new ItemStack(ModItems.CARD_DECK);
        CardDeckItem.setId(deck, "starter");
        this.recipes.add((ConfigDeckRecipe) new ConfigDeckRecipe(VaultMod.id("starter_deck"), deck, "decks", null)
            .addInput(new ItemStack(Items.f_42417_, 8))
            .addInput(new ItemStack(ModItems.VAULT_DIAMOND, 4)));
    }

    public static class DeckCraftingTab {
        @Expose
        private String id;
        @Expose
        private String name;
        @Nullable
        @Expose
        private ResourceLocation icon;
        @Expose
        private boolean requireResearch;

        public DeckCraftingTab(String id, String name, @Nullable ResourceLocation icon, boolean requireResearch) {
            this.id = id;
            this.name = name;
            this.icon = icon;
            this.requireResearch = requireResearch;
        }

        public String getId() {
            return this.id;
        }

        public String getName() {
            return this.name;
        }

        @Nullable
        public ResourceLocation getIcon() {
            return this.icon;
        }

        public boolean isRequireResearch() {
            return this.requireResearch;
        }
    }
}
