/*
 * A shaped recipe whose crafted item is passed through LootInitialization.initializeVaultLoot at
 * the crafting player's vault level. The player is found through accessor interfaces on the
 * crafting container and its menu. If no player is found, or the base result is m_41619_, the
 * plain shaped result is returned. The serializer adds no fields, so its JSON and network formats
 * are those of ShapedRecipe.Serializer.
 */
package selnenor.vault.recipe;

import com.google.gson.JsonObject;

import selnenor.vault.mixin.AccessorCraftingContainer;
import selnenor.vault.mixin.AccessorCraftingMenu;
import selnenor.vault.util.LootInitialization;
import selnenor.vault.util.SidedHelper;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraftforge.registries.ForgeRegistryEntry;

import org.jetbrains.annotations.NotNull;

public class VaultLootShapedRecipe extends ShapedRecipe {

    private VaultLootShapedRecipe(ShapedRecipe baseRecipe) {
        // Copies each part of the base recipe, giving this recipe its own ingredient list and a
        // result stack taken through m_41777_.
        super(
                baseRecipe.m_6423_(),
                baseRecipe.m_6076_(),
                baseRecipe.getRecipeWidth(),
                baseRecipe.getRecipeHeight(),
                copyIngredients(baseRecipe.m_7527_()),
                baseRecipe.m_8043_().m_41777_()
        );
    }

    private static NonNullList<Ingredient> copyIngredients(NonNullList<Ingredient> original) {
        // Same size as the original, pre-filled with Ingredient.f_43901_ and then fully
        // overwritten; the list is new, but the Ingredient objects are shared.
        NonNullList<Ingredient> copy = NonNullList.m_122780_(original.size(), Ingredient.f_43901_);
        for (int i = 0; i < original.size(); i++) {
            copy.set(i, original.get(i));
        }
        return copy;
    }

    @Override
    @NotNull
    public ItemStack m_5874_(@NotNull CraftingContainer container) {
        // The base shaped result is computed first, and the vault loot step only works on that
        // stack.
        ItemStack result = super.m_5874_(container);

        Player player = getCraftingPlayer(container);
        if (player == null || result.m_41619_()) {
            return result;
        }

        // The level comes from SidedHelper for this player, and the initialized stack replaces the
        // plain result.
        int vaultLevel = SidedHelper.getVaultLevel(player);
        return LootInitialization.initializeVaultLoot(result, vaultLevel);
    }

    @Nullable
    private static Player getCraftingPlayer(CraftingContainer container) {
        // A player is returned only when the container implements AccessorCraftingContainer and
        // its menu is a CraftingMenu that also implements AccessorCraftingMenu. Any other
        // container or menu yields null.
        if (container instanceof AccessorCraftingContainer accessor) {
            AbstractContainerMenu menu = accessor.getMenu();
            if (menu instanceof CraftingMenu craftingMenu && craftingMenu instanceof AccessorCraftingMenu menuAccessor) {
                return menuAccessor.getPlayer();
            }
            return null;
        }
        return null;
    }

    public static class Serializer extends ForgeRegistryEntry<RecipeSerializer<?>> implements RecipeSerializer<VaultLootShapedRecipe> {
        private final ShapedRecipe.Serializer shapedSerializer = new ShapedRecipe.Serializer();

        @Override
        public VaultLootShapedRecipe m_6729_(ResourceLocation recipeId, JsonObject json) {
            ShapedRecipe base = this.shapedSerializer.m_6729_(recipeId, json);
            return new VaultLootShapedRecipe(base);
        }

        @Nullable
        @Override
        public VaultLootShapedRecipe m_8005_(ResourceLocation recipeId, FriendlyByteBuf buffer) {
            ShapedRecipe base = this.shapedSerializer.m_8005_(recipeId, buffer);
            return new VaultLootShapedRecipe(base);
        }

        @Override
        public void m_6178_(FriendlyByteBuf buffer, VaultLootShapedRecipe recipe) {
            // Writes only the shaped data, matching the read above, which rebuilds from that data
            // alone.
            this.shapedSerializer.m_6178_(buffer, recipe);
        }
    }
}
