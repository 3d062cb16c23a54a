/*
 * Puts an augment's theme onto a vault crystal for callers that give no anvil block, such as
 * AnvilExecutor. A refusal returns false so that AnvilRecipes.craft tries the next recipe. On
 * success the new crystal is set as output, and a take step is appended that later uses up one
 * crystal and one augment.
 */
package selnenor.vault.recipe.anvil;

import selnenor.vault.item.crystal.recipe.AnvilContext;
import selnenor.vault.item.crystal.recipe.VanillaAnvilRecipe;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.AugmentItem;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.ChaosCrystalObjective;
import selnenor.vault.item.crystal.theme.CrystalTheme;
import selnenor.vault.item.crystal.theme.SeriesCrystalTheme;
import selnenor.vault.item.crystal.theme.ValueCrystalTheme;

import java.util.Optional;

import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AnvilBlock;

/**
 * An augment picks the crystal's theme: its series, or else its theme while that theme exists.
 */
public class AugmentAnvilRecipe
        extends VanillaAnvilRecipe
{
    @Override
    public boolean onSimpleCraft(AnvilContext context) {
        // As with sigils, the workbench is the place for augments: an anvil block refuses them.
        if (context.getBlockState().map(state -> state.m_60734_() instanceof AnvilBlock).orElse(false)) {
            return false;
        }

        // Input 0 is the crystal and input 1 is the augment; any other pair is refused on the next
        // line.
        ItemStack primary = context.getInput()[0];
        ItemStack secondary = context.getInput()[1];

        if (primary.m_41720_() != ModItems.VAULT_CRYSTAL || secondary.m_41720_() != ModItems.AUGMENT) return false;

        // Unmodifiable crystals are refused as well.
        CrystalData data = CrystalData.read(primary);
        // Chaos picks its own theme.
        if (data.getProperties().isUnmodifiable() || data.getObjective() instanceof ChaosCrystalObjective) return false;

        // The series wins when the augment has both; the theme key is used only by its id.
        Optional<CrystalTheme> theme = AugmentItem.getSeries(secondary).<CrystalTheme>map(SeriesCrystalTheme::new)
                .or(() -> AugmentItem.getTheme(secondary).map(key -> new ValueCrystalTheme(key.getId())));
        // An augment with neither a series nor a theme changes nothing, so it is refused.
        if (theme.isEmpty()) return false;

        // The copy is edited, so the inputs stay whole until the take step runs.
        ItemStack output = primary.m_41777_();
        CrystalData dataOutput = CrystalData.read(output);
        dataOutput.setTheme(theme.get());
        dataOutput.write(output);

        context.setOutput(output);
        // The take step reads the context's inputs when it runs. With three crystals in input 0,
        // two are left there afterwards, and AnvilExecutor reports them as extras.
        context.onTake(context.getTake()
                .append(() -> {
                    context.getInput()[0].m_41774_(1);
                    context.getInput()[1].m_41774_(1);
                }));

        // craft stops at the first true, so later recipes in the list never see this pair.
        return true;
    }

    /**
     * Registers nothing, so this recipe adds no JEI entry.
     */
    @Override
    public void onRegisterJEI(IRecipeRegistration registry) { }
}
