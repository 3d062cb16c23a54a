/*
 * Holds the crystal workbench's inscription recipes for ForgeRecipeType.INSCRIPTION, stored as
 * forge_recipes/inscription. reset builds two defaults through add. Each is an inscription with a
 * coloured custom name and a pool tag, made from four inscription pieces.
 */
package selnenor.vault.config.recipe;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.entry.recipe.ConfigCrystalWorkbenchRecipe;
import selnenor.vault.gear.crafting.recipe.VaultForgeRecipe;
import selnenor.vault.init.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.ItemStack;

/** The inscription recipes of the crystal workbench. */
public class InscriptionRecipesConfig extends ForgeRecipesConfig<ConfigCrystalWorkbenchRecipe, VaultForgeRecipe> {

    /**
     * Serialized by Gson; the base class reads it through getConfigRecipes.
     */
    @Expose
    private final List<ConfigCrystalWorkbenchRecipe> recipes = new ArrayList<>();

    public InscriptionRecipesConfig() {
        super(ForgeRecipeType.INSCRIPTION);
    }

    @Override
    public List<ConfigCrystalWorkbenchRecipe> getConfigRecipes() {
        return this.recipes;
    }

    @Override
    protected void reset() {
        this.recipes.clear();
        // One inscription per room kind of the inscription pools, named in the kind's colour.
        this.add("challenge", "Challenge Inscription", 0xF09E00);
        this.add("omega", "Omega Inscription", 0x6AFF00);
    }

    /**
     * Builds one recipe. The pool name supplies both the stored pool id and the recipe id, so
     * add("omega", ...) gives the id inscription_omega. rgb colours only the display name.
     */
    private void add(String pool, String name, int rgb) {
        ItemStack inscription = new ItemStack(ModItems.INSCRIPTION);
        inscription.m_41714_(new TextComponent(name).m_130948_(Style.f_131099_.m_178520_(rgb)));
        // Stores the pool id on the result stack's tag, as a string under "pool".
        inscription.m_41784_().m_128359_("pool", VaultMod.id(pool).toString());
        this.recipes.add((ConfigCrystalWorkbenchRecipe) new ConfigCrystalWorkbenchRecipe(VaultMod.id("inscription_" + pool), inscription, ForgeRecipeType.INSCRIPTION)
            .addInput(new ItemStack(ModItems.INSCRIPTION_PIECE, 4)));
    }
}
