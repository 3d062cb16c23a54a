/*
 * Turns a crystal seal recipe from config into a CrystalSealForgeRecipe that carries an unlock
 * level and an optional greed tier, alongside the output and input stacks.
 */
package selnenor.vault.config.entry.recipe;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.ItemEntry;
import selnenor.vault.gear.crafting.recipe.CrystalSealForgeRecipe;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public class ConfigCrystalSealRecipe extends ConfigForgeRecipe<CrystalSealForgeRecipe> {

    @Expose
    private int unlockLevel;
    @Expose
    private Integer unlockGreedTier;

    public ConfigCrystalSealRecipe(ItemStack seal, int unlockLevel) {
        // Tier 0 is passed through, which the next constructor stores as no tier.
        this(seal, unlockLevel, 0);
    }

    public ConfigCrystalSealRecipe(ItemStack seal, int unlockLevel, int unlockGreedTier) {
        super(seal);
        this.unlockLevel = unlockLevel;
        // Zero or negative tiers are stored as null, and makeRecipe maps null back to 0; for
        // example, -2 becomes null and then 0.
        this.unlockGreedTier = unlockGreedTier > 0 ? unlockGreedTier : null;
    }

    @Override
    public CrystalSealForgeRecipe makeRecipe() {
        ItemStack out = this.output.createItemStack();
        List<ItemStack> in = this.inputs.stream().map(ItemEntry::createItemStack).toList();
        return new CrystalSealForgeRecipe(this.id, out, in, this.unlockLevel, this.unlockGreedTier == null ? 0 : this.unlockGreedTier);
    }

}
