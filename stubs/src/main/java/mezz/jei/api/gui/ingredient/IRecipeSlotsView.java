// Stand-in for the JEI API: mezz.jei.api.gui.ingredient.IRecipeSlotsView (only the type is named by the mod).
package mezz.jei.api.gui.ingredient;

public interface IRecipeSlotsView {
}
