/*
 * Sends an optional creator name with the overworld inscription recipe, after the parent's extra
 * data. The write and read sides must keep that order.
 */
package selnenor.vault.gear.crafting.recipe;

import selnenor.vault.config.recipe.ForgeRecipeType;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Forges the overworld inscription. The config may name a creator, which goes along with the
 * recipe unchanged.
 */
public class OverworldInscriptionForgeRecipe extends VaultForgeRecipe {
    /**
     * Null when the config names no creator. It is not final because readAdditional replaces it.
     */
    @Nullable
    private String creator;

    public OverworldInscriptionForgeRecipe(ResourceLocation id, ItemStack output) {
        super(ForgeRecipeType.OVERWORLD_INSCRIPTION, id, output);
    }

    public OverworldInscriptionForgeRecipe(ResourceLocation id, ItemStack output, List<ItemStack> inputs, @Nullable String creator) {
        super(ForgeRecipeType.OVERWORLD_INSCRIPTION, id, output, inputs);
        this.creator = creator;
    }

    @Override
    protected void writeAdditional(FriendlyByteBuf buf) {
        super.writeAdditional(buf);
        // Null goes out as an empty string, and readAdditional turns an empty string back into
        // null, so a creator of "" also arrives as null.
        buf.m_130070_(this.creator == null ? "" : this.creator);
    }

    @Override
    protected void readAdditional(FriendlyByteBuf buf) {
        super.readAdditional(buf);
        String read = buf.m_130277_();
        this.creator = read.isEmpty() ? null : read;
    }
}
