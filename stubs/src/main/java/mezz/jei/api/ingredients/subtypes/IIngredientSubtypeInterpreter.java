// Stand-in for the JEI API: mezz.jei.api.ingredients.subtypes.IIngredientSubtypeInterpreter (only what the mod uses).
package mezz.jei.api.ingredients.subtypes;

@FunctionalInterface
public interface IIngredientSubtypeInterpreter<T> {
    String apply(T ingredient, UidContext context);
}
