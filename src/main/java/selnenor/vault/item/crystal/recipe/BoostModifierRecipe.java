/*
 * Anvil recipe that stamps a boost stone's loot boost onto a vault crystal whose objective is
 * Royale or Royale PvP. It reads the crystal data from a copy of the primary input, rejects
 * crystals already boosted, writes the new multiplier back, and sets the output with a take action
 * that uses up one of each input.
 */
package selnenor.vault.item.crystal.recipe;

import selnenor.vault.init.ModItems;
import selnenor.vault.item.BoostModificationStoneItem;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.RoyaleCrystalObjective;
import selnenor.vault.item.crystal.objective.RoyalePvPCrystalObjective;

import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.world.item.ItemStack;

public class BoostModifierRecipe extends VanillaAnvilRecipe {

  @Override
  public boolean onSimpleCraft(AnvilContext context) {
    final ItemStack primary = context.getInput()[0];
    final ItemStack secondary = context.getInput()[1];

    if (!(secondary.m_41720_() instanceof BoostModificationStoneItem)) {
      return false;
    }

    // A primary that is not a vault crystal gets a fresh crystal instead of a copy; copying leaves
    // the input stack untouched until the take action runs.
    final ItemStack output = primary.m_41720_() == ModItems.VAULT_CRYSTAL ? primary.m_41777_() : new ItemStack(ModItems.VAULT_CRYSTAL);
    CrystalData crystal = CrystalData.read(output);

    if (crystal.getObjective() instanceof RoyaleCrystalObjective royaleCrystalObjective) {
      // A multiplier above 1 means a boost is already applied, so boosts cannot be stacked; a
      // multiplier of exactly 1 passes.
      if (royaleCrystalObjective.getLootMultiplier() > 1) {
        return false;
      }

      royaleCrystalObjective.setLootMultiplier(BoostModificationStoneItem.getLootBoost(secondary));
    } else if (crystal.getObjective() instanceof RoyalePvPCrystalObjective royalePvPCrystalObjective) {
      if (royalePvPCrystalObjective.getLootMultiplier() > 1) {
        return false;
      }

      royalePvPCrystalObjective.setLootMultiplier(BoostModificationStoneItem.getLootBoost(secondary));
    } else {
      return false;
    }

    crystal.write(output);

    context.setOutput(output);
    context.onTake(context.getTake().append(() -> {
      context.getInput()[0].m_41774_(1);
      context.getInput()[1].m_41774_(1);
    }));
    return true;
  }

  @Override
  public void onRegisterJEI(IRecipeRegistration registry) {
  }
}
