// Stand-in for the JEI API: mezz.jei.api.gui.ingredient.IRecipeSlotView (only the type is named by the mod's callbacks).
package mezz.jei.api.gui.ingredient;

public interface IRecipeSlotView {
}
