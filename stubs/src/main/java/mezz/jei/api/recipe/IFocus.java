// Stand-in for the JEI API: mezz.jei.api.recipe.IFocus (only the type is named by the mod's calls).
package mezz.jei.api.recipe;

public interface IFocus<V> {
}
