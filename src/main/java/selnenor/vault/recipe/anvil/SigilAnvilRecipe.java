/*
 * Turns a vault crystal plus a populated sigil into a copy of that crystal carrying the sigil's
 * id, for use away from a vanilla anvil block. onSimpleCraft checks the inputs, then writes the
 * result into the shared AnvilContext and queues the input consumption for when the output is
 * taken.
 */
package selnenor.vault.recipe.anvil;

import selnenor.vault.item.crystal.recipe.AnvilContext;
import selnenor.vault.item.crystal.recipe.VanillaAnvilRecipe;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.SigilItem;
import selnenor.vault.item.crystal.CrystalData;

import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AnvilBlock;

public class SigilAnvilRecipe
        extends VanillaAnvilRecipe
{
    @Override
    public boolean onSimpleCraft(AnvilContext context) {
        // Refuses the craft when the context's block is an AnvilBlock; a missing block state
        // counts as not an anvil.
        if (context.getBlockState().map(state -> state.m_60734_() instanceof AnvilBlock).orElse(false)) {
            return false;
        }

        // Validate stack combination
        ItemStack primary = context.getInput()[0];
        ItemStack secondary = context.getInput()[1];

        if (primary.m_41720_() != ModItems.VAULT_CRYSTAL || secondary.m_41720_() != ModItems.SIGIL) return false;
        // An unpopulated sigil has no id to copy, so it is refused.
        if (!SigilItem.isPopulated(secondary)) return false;

        CrystalData data = CrystalData.read(primary);
        // A crystal keeps at most one sigil: one that already has a sigil, or whose properties are
        // unmodifiable, is rejected.
        if (data.hasSigil() || data.getProperties().isUnmodifiable()) return false;

        // Start to prepare output
        ItemStack output =  primary.m_41720_() == ModItems.VAULT_CRYSTAL ? primary.m_41777_() : new ItemStack(ModItems.VAULT_CRYSTAL);
        // The sigil is written into the copy's crystal data; the primary stack is left unchanged
        // until the output is taken.
        CrystalData dataOutput = CrystalData.read(output);
        dataOutput.setSigil(SigilItem.getSigilId(secondary));
        dataOutput.write(output);

        // Send output to context
        context.setOutput(output);
        // Appends to any take action already set, so taking the result removes one crystal and one
        // sigil.
        context.onTake(context.getTake()
                .append(() -> {
                    context.getInput()[0].m_41774_(1);
                    context.getInput()[1].m_41774_(1);
                }));

        return true;
    }

    @Override
    public void onRegisterJEI(IRecipeRegistration registry) { }
}
