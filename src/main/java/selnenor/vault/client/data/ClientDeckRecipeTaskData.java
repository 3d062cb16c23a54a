/*
 * Keeps the client's deck recipe task progress, keyed by recipe id. update replaces the whole map,
 * so a recipe absent from the last update reads as empty from get.
 */
package selnenor.vault.client.data;

import selnenor.vault.network.message.DeckRecipeTaskProgressMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class ClientDeckRecipeTaskData {

    private static final Map<ResourceLocation, DeckRecipeTaskProgressMessage.TaskPayload> progressByRecipe =
            new HashMap<>();

    public static Optional<DeckRecipeTaskProgressMessage.TaskPayload> get(ResourceLocation recipeId) {
        return Optional.ofNullable(progressByRecipe.get(recipeId));
    }

    public static void update(Map<ResourceLocation, DeckRecipeTaskProgressMessage.TaskPayload> values) {
        progressByRecipe.clear();
        progressByRecipe.putAll(values);
    }
}
