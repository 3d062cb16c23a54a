/*
 * Puts an objective modifier item onto a vault crystal, only away from anvil blocks. onSimpleCraft
 * first rejects crystals that are unmodifiable, have no level or already carry an objective
 * modifier. It also rejects an item that does not fit the crystal's objective. It then lets the
 * VAULT_CRYSTAL config apply the item to output data, records the item on that data and offers the
 * result. Both inputs are spent only in the take action.
 */
package selnenor.vault.recipe.anvil;

import selnenor.vault.item.crystal.recipe.AnvilContext;
import selnenor.vault.item.crystal.recipe.VanillaAnvilRecipe;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.ObjectiveModifierItem;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.BingoCrystalObjective;
import selnenor.vault.item.crystal.objective.CrystalObjective;
import selnenor.vault.item.crystal.objective.RebirthCrystalObjective;
import selnenor.vault.item.crystal.objective.ScavengerBingoCrystalObjective;

import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AnvilBlock;

/**
 * An objective modifier puts its modifiers (VaultCrystalConfig) on a crystal of a level with the
 * objective it changes: the vessel effigy a Vessel one, the others a Bingo or Collector one. One
 * per crystal.
 */
public class ObjectiveModifierAnvilRecipe
        extends VanillaAnvilRecipe
{
    @Override
    public boolean onSimpleCraft(AnvilContext context) {
        // As with sigils, the workbench is the place for objective modifiers: an anvil block refuses them.
        if (context.getBlockState().map(state -> state.m_60734_() instanceof AnvilBlock).orElse(false)) {
            return false;
        }

        ItemStack primary = context.getInput()[0];
        ItemStack secondary = context.getInput()[1];

        if (primary.m_41720_() != ModItems.VAULT_CRYSTAL || !(secondary.m_41720_() instanceof ObjectiveModifierItem)) return false;

        // The checks read the primary's data, while changes go on separate data read from the
        // output stack, so a refusal partway through needs no undo.
        CrystalData data = CrystalData.read(primary);
        if (data.getProperties().isUnmodifiable() || data.getProperties().getLevel().isEmpty()
                || data.getProperties().hasObjectiveModifier()) return false;

        CrystalObjective objective = data.getObjective();
        // The vessel effigy needs a RebirthCrystalObjective. Any other ObjectiveModifierItem needs
        // a BingoCrystalObjective or a ScavengerBingoCrystalObjective, and any other objective
        // refuses the craft.
        if (secondary.m_150930_(ModItems.VESSEL_EFFIGY)
                ? !(objective instanceof RebirthCrystalObjective)
                : !(objective instanceof BingoCrystalObjective || objective instanceof ScavengerBingoCrystalObjective)) return false;

        ItemStack output = primary.m_41777_();
        CrystalData dataOutput = CrystalData.read(output);
        // The config can still refuse the item, and then no output is set.
        if (!ModConfigs.VAULT_CRYSTAL.applyObjectiveModifier(primary, secondary, output, dataOutput)) return false;
        // The item's registry name is stored only after the config has applied it, so a refused
        // apply leaves the output unmarked.
        dataOutput.getProperties().setObjectiveModifier(secondary.m_41720_().getRegistryName());
        dataOutput.write(output);

        context.setOutput(output);
        // Each input loses one item through m_41774_(1) only when the take action runs, after
        // whatever take action the context already had.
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
