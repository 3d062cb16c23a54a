/*
 * Declares the companion trail forge recipe, which differs from the base forge recipe only in
 * carrying the COMPANION_TRAILS recipe type; both overrides hand their arguments straight to the
 * base class.
 */
package selnenor.vault.gear.crafting.recipe;

import selnenor.vault.config.recipe.ForgeRecipeType;
import selnenor.vault.container.oversized.OverSizedItemStack;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class CompanionTrailForgeRecipe extends VaultForgeRecipe {
    public CompanionTrailForgeRecipe(ResourceLocation id, ItemStack output) {
        super(ForgeRecipeType.COMPANION_TRAILS, id, output);
    }

    public CompanionTrailForgeRecipe(ResourceLocation id, ItemStack output, List<ItemStack> inputs) {
        super(ForgeRecipeType.COMPANION_TRAILS, id, output, inputs);
    }

    @Override
    public ItemStack getDisplayOutput(int vaultLevel) {
        return super.getDisplayOutput(vaultLevel);
    }

    /**
     * Crafting adds nothing of its own here, so the crafted trail is whatever the base class
     * builds for these consumed items, player and level.
     */
    @Override
    public ItemStack createOutput(List<OverSizedItemStack> consumed, ServerPlayer crafter, int vaultLevel) {
        return super.createOutput(consumed, crafter, vaultLevel);
    }
}
