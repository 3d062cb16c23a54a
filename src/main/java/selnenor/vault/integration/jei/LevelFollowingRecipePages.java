/*
 * Keeps level-dependent JEI recipe pages in step with the vault level across registration and
 * runtime. The calls go in order: add declares each page with its recipe type and level function,
 * register is called per type during JEI recipe registration, and attach stores the runtime and
 * hooks a client tick listener. shownForLevel is shared by both paths. register sets it to the
 * level it registered, and the tick listener compares VaultBarOverlay.vaultLevel against it, so
 * pages swap only on a real change. Pages never passed to register are skipped by the swap.
 */
package selnenor.vault.integration.jei;

import selnenor.vault.client.gui.overlay.VaultBarOverlay;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

// JEI pages whose recipes depend on the vault level. When the level changes, the recipes for the
// new level are added and the ones shown before are hidden.
public class LevelFollowingRecipePages {

    // Kept in the order they were added.
    private final Map<RecipeType<?>, Page<?>> pages = new LinkedHashMap<>();

    // Null until JEI hands over its runtime.
    private IJeiRuntime runtime;

    /**
     * Stays -1 until register runs, and the last register call wins, since all pages share this
     * one value. For example, pages registered at level 5 swap to level 7 on the first END tick
     * after attach that sees 7.
     */
    private int shownForLevel = -1;
    /**
     * Keeps attach from adding a second tick listener when a runtime is handed over again; the new
     * runtime replaces the old one.
     */
    private boolean listeningForLevelChanges;

    /**
     * Adding the same type again replaces its page. It returns this so calls can be chained.
     */
    public <T> LevelFollowingRecipePages add(RecipeType<T> type, IntFunction<List<T>> recipesForLevel) {
        this.pages.put(type, new Page<>(type, recipesForLevel));
        return this;
    }

    // Registers a page's recipes for the given vault level.
    public void register(IRecipeRegistration registration, int vaultLevel, RecipeType<?> type) {
        var page = this.pages.get(type);
        if (page == null) {
            throw new IllegalArgumentException("No level-following JEI page for " + type.getUid());
        }

        this.shownForLevel = vaultLevel;
        page.register(registration, vaultLevel);
    }

    public void attach(IJeiRuntime runtime) {
        this.runtime = runtime;

        if (!this.listeningForLevelChanges) {
            MinecraftForge.EVENT_BUS.addListener(this::onClientTick);
            this.listeningForLevelChanges = true;
        }
    }

    // Swaps every page's recipes once the vault level differs from the one shown.
    private void onClientTick(TickEvent.ClientTickEvent event) {
        // Acts once per tick, at END only, and does nothing before attach.
        if (event.phase != TickEvent.Phase.END || this.runtime == null) {
            return;
        }

        int vaultLevel = VaultBarOverlay.vaultLevel;
        if (vaultLevel == this.shownForLevel) {
            return;
        }

        this.shownForLevel = vaultLevel;

        IRecipeManager recipeManager = this.runtime.getRecipeManager();
        for (var page : this.pages.values()) {
            page.follow(recipeManager, vaultLevel);
        }
    }

    private static final class Page<T> {

        private final RecipeType<T> type;
        private final IntFunction<List<T>> recipesForLevel;

        // The recipes currently shown, so they can be hidden on the next level change.
        private List<T> shownRecipes = List.of();
        private boolean registered;

        private Page(RecipeType<T> type, IntFunction<List<T>> recipesForLevel) {
            this.type = type;
            this.recipesForLevel = recipesForLevel;
        }

        private void register(IRecipeRegistration registration, int vaultLevel) {
            // Cleared first, so that if the level function or addRecipes throws, follow leaves
            // this page alone.
            this.registered = false;

            var recipes = this.recipesForLevel.apply(vaultLevel);
            registration.addRecipes(this.type, recipes);

            this.shownRecipes = recipes;
            this.registered = true;
        }

        private void follow(IRecipeManager recipeManager, int vaultLevel) {
            // Only a page that was registered with JEI can be swapped.
            if (!this.registered) {
                return;
            }

            var recipes = this.recipesForLevel.apply(vaultLevel);
            // The new level's recipes are added before the old ones are hidden. Empty lists are
            // skipped on both sides, so a level with no recipes only hides the old ones.
            if (!recipes.isEmpty()) {
                recipeManager.addRecipes(this.type, recipes);
            }
            if (!this.shownRecipes.isEmpty()) {
                recipeManager.hideRecipes(this.type, this.shownRecipes);
            }

            this.shownRecipes = recipes;
        }
    }
}
