package selnenor.vault.config.recipe;

import selnenor.vault.config.entry.recipe.ConfigForgeRecipe;
import selnenor.vault.gear.crafting.recipe.VaultForgeRecipe;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * The kinds of forge recipes; each block that forges names the kinds it takes. A kind's recipes come
 * from its recipe config, which registers itself here when it loads.
 */
public enum ForgeRecipeType {
    GEAR,
    JEWEL,
    TOOL,
    JEWEL_CRAFTING,
    TRINKET,
    INSCRIPTION,
    CATALYST,
    FORGED_FOCI,
    COMPANION_RELICS,
    COMPANION_TRAILS,
    CRYSTAL_SEAL,
    OVERWORLD_INSCRIPTION,
    VOID_STONE,
    DECK;

    @Nullable
    private ForgeRecipesConfig<?, ?> recipeConfig;

    void setRecipeConfig(ForgeRecipesConfig<?, ?> recipeConfig) {
        this.recipeConfig = recipeConfig;
    }

    /** The loaded config of this kind; a kind no config has loaded for yet has no recipes. */
    public ForgeRecipesConfig<?, ?> getRecipeConfig() {
        return this.recipeConfig != null ? this.recipeConfig : new Empty(this);
    }

    @Nullable
    public VaultForgeRecipe getRecipe(ResourceLocation id) {
        return this.recipeConfig == null ? null : this.recipeConfig.getRecipe(id);
    }

    public List<? extends VaultForgeRecipe> getRecipes() {
        return this.recipeConfig == null ? List.of() : this.recipeConfig.getRecipes();
    }

    /** Stands in for a kind whose config has not loaded: no recipes, no inputs. */
    private static final class Empty extends ForgeRecipesConfig<ConfigForgeRecipe<VaultForgeRecipe>, VaultForgeRecipe> {
        private Empty(ForgeRecipeType type) {
            super(type);
        }

        @Override
        public List<ConfigForgeRecipe<VaultForgeRecipe>> getConfigRecipes() {
            return List.of();
        }

        @Override
        public Set<Item> getInputItemCache() {
            return Set.of();
        }

        @Override
        protected void reset() {
        }
    }
}
