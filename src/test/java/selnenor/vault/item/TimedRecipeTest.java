/*
 * Checks that the timed_crafting recipe serializer honours start_time and end_time. read builds a
 * shaped recipe JSON with one ingredient, appends the given window fields, and parses it with the
 * serializer looked up from the registry. The test puts the ingredient in a 2 by 2 grid. It
 * expects a match and the result item only for a window spanning now, no match and an empty result
 * once the end has passed, and no match before the start.
 */
package selnenor.vault.item;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import static org.junit.jupiter.api.Assertions.*;

/** Job 50: a timed crafting recipe, read by its registered serializer, crafts only inside its date window. */
class TimedRecipeTest {

    /**
     * The cast is unchecked because the registry returns a serializer of unknown type.
     */
    @SuppressWarnings("unchecked")
    private static Recipe<CraftingContainer> read(String window) {
        RecipeSerializer<?> serializer = ForgeRegistries.RECIPE_SERIALIZERS.getValue(new ResourceLocation("the_vault", "timed_crafting"));
        assertNotNull(serializer, "registered as the_vault:timed_crafting");
        // The window text must begin with a comma, since it is appended after the result field.
        JsonObject json = JsonParser.parseString("{\"type\":\"the_vault:timed_crafting\",\"pattern\":[\"D\"],"
                + "\"key\":{\"D\":{\"item\":\"minecraft:diamond\"}},\"result\":{\"item\":\"minecraft:emerald\"}" + window + "}").getAsJsonObject();
        return (Recipe<CraftingContainer>) serializer.m_6729_(new ResourceLocation("the_vault", "test_timed"), json);
    }

    @Test
    void craftsOnlyInsideItsWindow() {
        var player = TestHost.get().getPlayer();
        CraftingContainer grid = new CraftingContainer(player.f_36095_, 2, 2);
        grid.m_6836_(0, new ItemStack(Items.f_42415_));
        Instant now = Instant.now();

        // Instant.toString gives ISO-8601 text, so this window runs from one day before now to one
        // day after.
        Recipe<CraftingContainer> open = read(",\"start_time\":\"" + now.minus(1, ChronoUnit.DAYS) + "\",\"end_time\":\"" + now.plus(1, ChronoUnit.DAYS) + "\"");
        assertTrue(open.m_5818_(grid, player.f_19853_));
        assertTrue(open.m_5874_(grid).m_150930_(Items.f_42616_));

        Recipe<CraftingContainer> over = read(",\"end_time\":\"" + now.minus(1, ChronoUnit.DAYS) + "\"");
        assertFalse(over.m_5818_(grid, player.f_19853_));
        assertTrue(over.m_5874_(grid).m_41619_());
        // A window with only a start time checks the open-ended case too.
        assertFalse(read(",\"start_time\":\"" + now.plus(1, ChronoUnit.DAYS) + "\"").m_5818_(grid, player.f_19853_), "not yet");
    }
}
