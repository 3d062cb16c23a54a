// Stand-in for Minecraft 1.18.2: net.minecraft.world.item.crafting.RecipeManager (only what the mod uses).
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;
import org.apache.logging.log4j.LogManager;

public class RecipeManager {
    private final Map<ResourceLocation, Recipe<?>> byName = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    private <C extends Container, T extends Recipe<C>> Stream<T> byType(RecipeType<T> type) {
        return this.byName.values().stream().filter(recipe -> recipe.m_6671_() == type).map(recipe -> (T) recipe);
    }

    public <C extends Container, T extends Recipe<C>> Optional<T> m_44015_(RecipeType<T> type, C container, Level level) {
        return this.<C, T>byType(type).filter(recipe -> recipe.m_5818_(container, level)).findFirst();
    }

    public <C extends Container, T extends Recipe<C>> List<T> m_44013_(RecipeType<T> type) {
        return new ArrayList<>(this.<C, T>byType(type).toList());
    }

    public Optional<? extends Recipe<?>> m_44043_(ResourceLocation id) {
        return Optional.ofNullable(this.byName.get(id));
    }

    public Collection<Recipe<?>> m_44051_() {
        return new ArrayList<>(this.byName.values());
    }

    public Stream<ResourceLocation> m_44073_() {
        return this.byName.keySet().stream();
    }

    /** Host: reads every recipe file (recipes/*.json) the server's data holds, as the game's data load does. */
    public void load(ResourceManager resources) {
        List<Recipe<?>> recipes = new ArrayList<>();
        // Every listed file is parsed: unlike the game's loader, ids whose path starts with an
        // underscore are not skipped and Forge "conditions" blocks are not checked.
        for (ResourceLocation file : resources.m_6540_("recipes", name -> name.endsWith(".json"))) {
            String path = file.m_135815_();
            ResourceLocation id = new ResourceLocation(file.m_135827_(), path.substring("recipes/".length(), path.length() - ".json".length()));
            try (Resource resource = resources.m_142591_(file); Reader reader = new InputStreamReader(resource.m_6679_(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                RecipeSerializer<?> serializer = ForgeRegistries.RECIPE_SERIALIZERS.getValue(new ResourceLocation(json.get("type").getAsString()));
                if (serializer == null) {
                    throw new JsonSyntaxException("Invalid or unsupported recipe type '" + json.get("type").getAsString() + "'");
                }
                recipes.add(serializer.m_6729_(id, json));
            } catch (IOException | RuntimeException e) {
                LogManager.getLogger().error("Parsing error loading recipe {}", id, e);
            }
        }
        this.m_44024_(recipes);
    }

    public void m_44024_(Iterable<Recipe<?>> recipes) {
        // The map is emptied before the duplicate check, so a duplicate id leaves only the recipes
        // put before it; the game's manager fills a new map and keeps its previous recipes when
        // this throws.
        this.byName.clear();
        for (Recipe<?> recipe : recipes) {
            if (this.byName.put(recipe.m_6423_(), recipe) != null) {
                throw new IllegalStateException("Duplicate recipe ignored with ID " + recipe.m_6423_());
            }
        }
    }
}
