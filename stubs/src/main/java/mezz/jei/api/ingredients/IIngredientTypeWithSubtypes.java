// Stand-in for the JEI API: mezz.jei.api.ingredients.IIngredientTypeWithSubtypes (only what the mod uses).
package mezz.jei.api.ingredients;

public interface IIngredientTypeWithSubtypes<B, I> extends IIngredientType<I> {
}
