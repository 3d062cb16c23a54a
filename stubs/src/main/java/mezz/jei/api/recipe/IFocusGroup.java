// Stand-in for the JEI API: mezz.jei.api.recipe.IFocusGroup (only the type is named by the mod).
package mezz.jei.api.recipe;

public interface IFocusGroup {
}
