/*
 * Clears the client's catalyst recipes and posts a login event for the host player on the Forge
 * event bus. It then compares, in order, the recipe ids the server config lists with the ids the
 * client now holds.
 */
package selnenor.vault.network;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.client.data.ClientForgeRecipesData;
import selnenor.vault.config.recipe.ForgeRecipeType;
import selnenor.vault.gear.crafting.recipe.VaultForgeRecipe;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** On login the server hands the client the forge recipes its stations list (crystal workbench, tool station...). */
class ForgeRecipeSyncTest {

    @Test
    void loginSyncsTheConfiguredForgeRecipes() {
        TestHost.get();
        // Emptied first, so any recipes found afterwards can only have come from the login.
        ClientForgeRecipesData.setRecipes(ForgeRecipeType.CATALYST, List.of());
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(TestHost.get().getPlayer()));
        List<String> expected = ForgeRecipeType.CATALYST.getRecipes().stream().map(recipe -> recipe.getId().toString()).toList();
        List<String> synced = ClientForgeRecipesData.getRecipes(List.of(ForgeRecipeType.CATALYST)).stream()
                .map(VaultForgeRecipe::getId).map(Object::toString).toList();
        // An empty config would make both lists equal with nothing synced, so it fails the test.
        assertFalse(expected.isEmpty());
        assertEquals(expected, synced);
    }
}
