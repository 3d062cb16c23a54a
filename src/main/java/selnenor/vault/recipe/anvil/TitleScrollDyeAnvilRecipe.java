/*
 * Recolours a title scroll with a dye on the anvil, storing the dye's colour as a hex string on a
 * single copied scroll. onSimpleCraft validates the pair, builds the output and sets a fixed
 * one-level cost. Consumption of one scroll and one dye is deferred to the context's take action,
 * so nothing changes until the player takes the result.
 */
package selnenor.vault.recipe.anvil;

import selnenor.vault.item.crystal.recipe.AnvilContext;
import selnenor.vault.item.crystal.recipe.VanillaAnvilRecipe;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.TitleScrollItem;

import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;

public class TitleScrollDyeAnvilRecipe
    extends VanillaAnvilRecipe
{
    @Override
    public boolean onSimpleCraft(AnvilContext context) {
        ItemStack primary = context.getInput()[0];
        ItemStack secondary = context.getInput()[1];

        if (primary.m_41720_() != ModItems.TITLE_SCROLL) return false;

        if (!(secondary.m_41720_() instanceof DyeItem)) return false;
        DyeItem dyeItem = (DyeItem) secondary.m_41720_();
        // A scroll with neither tab nor chat text is refused, so a blank scroll cannot be dyed.
        if (TitleScrollItem.getTabText(primary).isEmpty() && TitleScrollItem.getChatText(primary).isEmpty()) return false;

        DyeColor dyeColor = dyeItem.m_41089_();
        String hexColor = dyeColorToHex(dyeColor);

        ItemStack output = primary.m_41777_();
        // The count is forced to 1, so a stack of scrolls gives one dyed scroll rather than
        // recolouring the whole stack.
        output.m_41764_(1);
        TitleScrollItem.setColor(output, hexColor);

        context.setOutput(output);
        context.setLevelCost(1);
        // Chained onto the existing take action, so one scroll and one dye are removed only when
        // the output is taken.
        context.onTake(context.getTake()
            .append(() -> {
                context.getInput()[0].m_41774_(1);
                context.getInput()[1].m_41774_(1);
            }));

        return true;
    }

    /**
     * Maps each of the sixteen DyeColor constants to a fixed "#RRGGBB" string, e.g. RED gives
     * "#B02E26"; the switch covers every constant, so no default branch is present.
     */
    private String dyeColorToHex(DyeColor color) {
        return switch (color) {
            case WHITE -> "#FFFFFF";
            case ORANGE -> "#F9801D";
            case MAGENTA -> "#C74EBD";
            case LIGHT_BLUE -> "#3AB3DA";
            case YELLOW -> "#FED83D";
            case LIME -> "#80C71F";
            case PINK -> "#F38BAA";
            case GRAY -> "#474F52";
            case LIGHT_GRAY -> "#9D9D97";
            case CYAN -> "#169C9C";
            case PURPLE -> "#8932B8";
            case BLUE -> "#3C44AA";
            case BROWN -> "#835432";
            case GREEN -> "#5E7C16";
            case RED -> "#B02E26";
            case BLACK -> "#1D1D21";
        };
    }

    @Override
    public void onRegisterJEI(IRecipeRegistration registry) { }
}
