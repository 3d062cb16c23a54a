// Stand-in for the JEI API: mezz.jei.api.registration.ISubtypeRegistration (only what the mod uses).
package mezz.jei.api.registration;

import mezz.jei.api.ingredients.IIngredientTypeWithSubtypes;
import mezz.jei.api.ingredients.subtypes.IIngredientSubtypeInterpreter;

import net.minecraft.world.item.Item;

public interface ISubtypeRegistration {
    <B, I> void registerSubtypeInterpreter(IIngredientTypeWithSubtypes<B, I> type, B base, IIngredientSubtypeInterpreter<I> interpreter);

    void useNbtForSubtypes(Item... items);
}
