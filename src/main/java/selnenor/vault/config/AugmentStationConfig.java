/*
 * Defines the Augment Station recipes, one ingredient list per tier, and a list of theme entries
 * that give each augment series a tier and a craftable flag. The lookups chain series to craftable
 * theme entry, then to tier, then to recipe. From that recipe, augmentPiecesForSeries reads the
 * augment piece count and materialsForSeries turns the remaining ingredients into item stacks
 * through the Forge item registry. reset fills four tiered recipes and a set of themes.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Augment Station crafting: one recipe per tier.
 * Each recipe has a list of item ingredients (registry name + count).
 */
public class AugmentStationConfig extends Config {

    /**
     * Ingredient ids are matched by exact string equality; this legacy id is only filtered out of
     * the materials list.
     */
    private static final String LEGACY_AUGMENT_ITEM_ID = "the_vault:augment";
    private static final String AUGMENT_PIECE_ITEM_ID = "the_vault:augment_piece";
    private static final int DEFAULT_AUGMENT_PIECES = 1;

    /**
     * Keyed by tier number; LinkedHashMap keeps the tiers in insertion order.
     */
    @Expose
    private Map<Integer, TierRecipe> recipes = new LinkedHashMap<>();

    /**
     * Maps augment series IDs to their tier. Only entries marked craftable can be crafted.
     */
    @Expose
    private List<ThemeEntry> themes = new ArrayList<>();

    @Override
    public String getName() {
        return "augment_station";
    }

    public Optional<ThemeEntry> getThemeEntry(String augmentGroup) {
        // Linear scan that returns the first entry with a matching name and the craftable flag
        // set; a non-craftable entry with the same name is passed over rather than blocking the
        // match.
        return this.themes.stream()
                .filter(e -> e.augment.equals(augmentGroup) && e.craftable)
                .findFirst();
    }

    public Optional<TierRecipe> getRecipeForTier(int tier) {
        // Empty when no recipe exists for that tier.
        return Optional.ofNullable(this.recipes.get(tier));
    }

    public List<ThemeEntry> getCraftableThemes() {
        return themes.stream().filter(e -> e.craftable).toList();
    }

    public boolean isCraftable(String seriesId) {
        // Only checks for a craftable theme entry, not whether its tier has a recipe.
        return getThemeEntry(seriesId).isPresent();
    }

    public int tierOf(String seriesId) {
        // Unlike getThemeEntry this ignores the craftable flag, and it returns 0 for an unknown
        // series, a tier that none of the default recipes use.
        return themes.stream()
                .filter(e -> e.augment.equals(seriesId))
                .mapToInt(e -> e.tier)
                .findFirst()
                .orElse(0);
    }

    /**
     * How many augment pieces the recipe of the given series' tier needs (at least one).
     * Defaults to a single piece for series that have no recipe or no piece ingredient.
     */
    public int augmentPiecesForSeries(String seriesId) {
        // Only the first augment piece ingredient is used, and counts below 1 become 1; "Nether"
        // maps to tier 3, which needs 3 pieces, while an unknown series gets the default of 1.
        return recipeForSeries(seriesId)
                .flatMap(recipe -> recipe.ingredients.stream()
                        .filter(ingredient -> AUGMENT_PIECE_ITEM_ID.equals(ingredient.item))
                        .findFirst())
                .map(ingredient -> Math.max(1, ingredient.count))
                .orElse(DEFAULT_AUGMENT_PIECES);
    }

    /**
     * The materials of the given series' tier recipe, without the augment and augment
     * piece ingredients, as item stacks. Unknown items are skipped.
     */
    public List<ItemStack> materialsForSeries(String seriesId) {
        // "Void" resolves to tier 4 and yields stacks of 32 diamonds, 16 echo gems and 64 vault
        // essence, without the pieces; a series with no craftable entry or no recipe yields an
        // empty list.
        return recipeForSeries(seriesId)
                .map(recipe -> recipe.ingredients.stream()
                        .filter(ingredient -> !LEGACY_AUGMENT_ITEM_ID.equals(ingredient.item)
                                && !AUGMENT_PIECE_ITEM_ID.equals(ingredient.item))
                        .map(RecipeIngredient::toItemStack)
                        .flatMap(Optional::stream)
                        .toList())
                .orElse(List.of());
    }

    private Optional<TierRecipe> recipeForSeries(String seriesId) {
        // Both steps must succeed; a craftable series whose tier has no recipe gives empty.
        return getThemeEntry(seriesId).flatMap(entry -> getRecipeForTier(entry.tier));
    }

    @Override
    protected void reset() {
        // Tier 1: 1 piece, 4 diamonds
        TierRecipe tier1 = new TierRecipe();
        tier1.ingredients.add(new RecipeIngredient(AUGMENT_PIECE_ITEM_ID, 1));
        tier1.ingredients.add(new RecipeIngredient("the_vault:vault_diamond", 4));
        this.recipes.put(1, tier1);

        // Tier 2: 1 piece, 8 diamonds, 2 echo gems
        TierRecipe tier2 = new TierRecipe();
        tier2.ingredients.add(new RecipeIngredient(AUGMENT_PIECE_ITEM_ID, 1));
        tier2.ingredients.add(new RecipeIngredient("the_vault:vault_diamond", 8));
        tier2.ingredients.add(new RecipeIngredient("the_vault:gem_echo", 2));
        this.recipes.put(2, tier2);

        // Tier 3: 3 pieces, 16 diamonds, 8 echo gems
        TierRecipe tier3 = new TierRecipe();
        tier3.ingredients.add(new RecipeIngredient(AUGMENT_PIECE_ITEM_ID, 3));
        tier3.ingredients.add(new RecipeIngredient("the_vault:vault_diamond", 16));
        tier3.ingredients.add(new RecipeIngredient("the_vault:gem_echo", 8));
        this.recipes.put(3, tier3);

        // Tier 4: 6 pieces, 32 diamonds, 16 echo gems, 64 vault essence
        TierRecipe tier4 = new TierRecipe();
        tier4.ingredients.add(new RecipeIngredient(AUGMENT_PIECE_ITEM_ID, 6));
        tier4.ingredients.add(new RecipeIngredient("the_vault:vault_diamond", 32));
        tier4.ingredients.add(new RecipeIngredient("the_vault:gem_echo", 16));
        tier4.ingredients.add(new RecipeIngredient("the_vault:vault_essence", 64));
        this.recipes.put(4, tier4);

        // Every default theme is craftable and uses a tier from 1 to 4, all of which have recipes
        // above.
        this.themes.add(new ThemeEntry("Deepcrag", 1, true));
        this.themes.add(new ThemeEntry("Saltshade", 1, true));
        this.themes.add(new ThemeEntry("Snowfell", 2, true));
        this.themes.add(new ThemeEntry("Glimmergrove", 2, true));
        this.themes.add(new ThemeEntry("Sporegrove", 1, true));
        this.themes.add(new ThemeEntry("Sandsworn", 2, true));
        this.themes.add(new ThemeEntry("Bloodveil", 2, true));
        this.themes.add(new ThemeEntry("Plastic", 2, true));
        this.themes.add(new ThemeEntry("Nether", 3, true));
        this.themes.add(new ThemeEntry("Void", 4, true));
        this.themes.add(new ThemeEntry("Candoria", 2, true));
        this.themes.add(new ThemeEntry("Holidays", 2, true));
        this.themes.add(new ThemeEntry("Spooky", 2, true));
    }

    /**
     * The no-arg constructor leaves augment null, tier 0 and craftable false.
     */
    public static class ThemeEntry {
        @Expose public String augment;
        @Expose public int tier;
        @Expose public boolean craftable;

        public ThemeEntry() {}
        public ThemeEntry(String augment, int tier, boolean craftable) {
            this.augment = augment;
            this.tier = tier;
            this.craftable = craftable;
        }
    }

    public static class TierRecipe {
        @Expose public List<RecipeIngredient> ingredients = new ArrayList<>();
    }

    /**
     * One ingredient as a raw registry id string and a count; the id is only resolved when
     * toItemStack is called.
     */
    public static class RecipeIngredient {
        @Expose public String item;
        @Expose public int count;

        public RecipeIngredient() {}
        public RecipeIngredient(String item, int count) {
            this.item = item;
            this.count = count;
        }

        /** Resolves the registry id to a vanilla stack, or empty if the id is unknown. */
        public Optional<ItemStack> toItemStack() {
            // A null result from m_135820_ is treated as an unknown id.
            ResourceLocation id = ResourceLocation.m_135820_(this.item);
            if (id == null) {
                return Optional.empty();
            }
            Item registryItem = ForgeRegistries.ITEMS.getValue(id);
            // A missing registry entry, or one equal to Items.f_41852_, is treated as unknown so
            // the caller skips it.
            if (registryItem == null || registryItem == Items.f_41852_) {
                return Optional.empty();
            }
            // The configured count is passed to the stack unchanged.
            return Optional.of(new ItemStack(registryItem, this.count));
        }
    }
}
