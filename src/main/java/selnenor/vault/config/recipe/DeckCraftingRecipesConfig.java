/*
 * Always returns an empty immutable list and is marked for removal.
 */
package selnenor.vault.config.recipe;

import java.util.List;

@Deprecated(since = "4.0.3", forRemoval = true)
public final class DeckCraftingRecipesConfig {
    public List<?> getConfigRecipes() {
        return List.of();
    }
}
