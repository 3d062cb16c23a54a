// Stand-in for Minecraft 1.18.2: net.minecraft.world.item.crafting.ShapedRecipe (only what the mod uses).
package net.minecraft.world.item.crafting;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import net.minecraft.core.NonNullList;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistryEntry;

public class ShapedRecipe implements CraftingRecipe {
    final int width;
    final int height;
    final NonNullList<Ingredient> recipeItems;
    final ItemStack result;
    private final ResourceLocation id;
    final String group;

    public ShapedRecipe(ResourceLocation id, String group, int width, int height, NonNullList<Ingredient> recipeItems, ItemStack result) {
        this.id = id;
        this.group = group;
        this.width = width;
        this.height = height;
        this.recipeItems = recipeItems;
        this.result = result;
    }

    @Override
    public ResourceLocation m_6423_() {
        return this.id;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return RecipeSerializer.f_44076_;
    }

    @Override
    public String m_6076_() {
        return this.group;
    }

    @Override
    public ItemStack m_8043_() {
        return this.result;
    }

    @Override
    public NonNullList<Ingredient> m_7527_() {
        return this.recipeItems;
    }

    @Override
    public boolean m_8004_(int width, int height) {
        return width >= this.width && height >= this.height;
    }

    @Override
    public boolean m_5818_(CraftingContainer container, Level level) {
        for (int i = 0; i <= container.m_39347_() - this.width; ++i) {
            for (int j = 0; j <= container.m_39346_() - this.height; ++j) {
                if (this.matches(container, i, j, true) || this.matches(container, i, j, false)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean matches(CraftingContainer container, int offsetX, int offsetY, boolean mirrored) {
        for (int i = 0; i < container.m_39347_(); ++i) {
            for (int j = 0; j < container.m_39346_(); ++j) {
                int k = i - offsetX;
                int l = j - offsetY;
                Ingredient ingredient = Ingredient.f_43901_;
                if (k >= 0 && l >= 0 && k < this.width && l < this.height) {
                    ingredient = mirrored ? this.recipeItems.get(this.width - k - 1 + l * this.width) : this.recipeItems.get(k + l * this.width);
                }
                if (!ingredient.test(container.m_8020_(i + j * container.m_39347_()))) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public ItemStack m_5874_(CraftingContainer container) {
        return this.m_8043_().m_41777_();
    }

    public int getWidth() {
        return this.width;
    }

    public int getRecipeWidth() {
        return this.getWidth();
    }

    public int getHeight() {
        return this.height;
    }

    public int getRecipeHeight() {
        return this.getHeight();
    }

    static NonNullList<Ingredient> dissolvePattern(String[] pattern, Map<String, Ingredient> keys, int width, int height) {
        NonNullList<Ingredient> list = NonNullList.m_122780_(width * height, Ingredient.f_43901_);
        Set<String> unused = new java.util.HashSet<>(keys.keySet());
        unused.remove(" ");
        for (int i = 0; i < pattern.length; ++i) {
            for (int j = 0; j < pattern[i].length(); ++j) {
                String s = pattern[i].substring(j, j + 1);
                Ingredient ingredient = keys.get(s);
                if (ingredient == null) {
                    throw new JsonSyntaxException("Pattern references symbol '" + s + "' but it's not defined in the key");
                }
                unused.remove(s);
                list.set(j + width * i, ingredient);
            }
        }
        if (!unused.isEmpty()) {
            throw new JsonSyntaxException("Key defines symbols that aren't used in pattern: " + unused);
        }
        return list;
    }

    static String[] patternFromJson(JsonArray array) {
        String[] pattern = new String[array.size()];
        if (pattern.length == 0) {
            throw new JsonSyntaxException("Invalid pattern: empty pattern not allowed");
        }
        for (int i = 0; i < pattern.length; ++i) {
            String row = array.get(i).getAsString();
            if (i > 0 && pattern[0].length() != row.length()) {
                throw new JsonSyntaxException("Invalid pattern: each row must be the same width");
            }
            pattern[i] = row;
        }
        return pattern;
    }

    static Map<String, Ingredient> keyFromJson(JsonObject json) {
        Map<String, Ingredient> map = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            if (entry.getKey().length() != 1) {
                throw new JsonSyntaxException("Invalid key entry: '" + entry.getKey() + "' is an invalid symbol (must be 1 character only).");
            }
            if (" ".equals(entry.getKey())) {
                throw new JsonSyntaxException("Invalid key entry: ' ' is a reserved symbol.");
            }
            map.put(entry.getKey(), Ingredient.m_43917_(entry.getValue()));
        }
        map.put(" ", Ingredient.f_43901_);
        return map;
    }

    public static ItemStack m_151274_(JsonObject json) {
        Item item = m_151278_(json);
        int count = json.has("count") ? json.get("count").getAsInt() : 1;
        if (count < 1) {
            throw new JsonSyntaxException("Invalid output count: " + count);
        }
        return new ItemStack(item, count);
    }

    public static Item m_151278_(JsonObject json) {
        String name = json.get("item").getAsString();
        Item item = Items.byName(name);
        if (item == Items.f_41852_) {
            throw new JsonSyntaxException("Unknown item '" + name + "'");
        }
        return item;
    }

    public static class Serializer extends ForgeRegistryEntry<RecipeSerializer<?>> implements RecipeSerializer<ShapedRecipe> {
        @Override
        public ShapedRecipe m_6729_(ResourceLocation id, JsonObject json) {
            // A missing "key", "pattern" or "result" field ends here in a NullPointerException
            // from Gson's getAsJsonObject or getAsJsonArray returning null, where the game's
            // GsonHelper throws a JsonSyntaxException; the loader in RecipeManager catches and
            // logs both alike.
            String group = json.has("group") ? json.get("group").getAsString() : "";
            Map<String, Ingredient> keys = ShapedRecipe.keyFromJson(json.getAsJsonObject("key"));
            String[] pattern = ShapedRecipe.patternFromJson(json.getAsJsonArray("pattern"));
            // The pattern is not trimmed or size-checked: the game's serializer strips blank edge
            // rows and columns of spaces and rejects more than 3 rows or 3 columns (Forge lets
            // that size be raised), while here width and height count blank edges with no upper
            // limit.
            int width = pattern[0].length();
            int height = pattern.length;
            NonNullList<Ingredient> items = ShapedRecipe.dissolvePattern(pattern, keys, width, height);
            ItemStack result = ShapedRecipe.m_151274_(json.getAsJsonObject("result"));
            return new ShapedRecipe(id, group, width, height, items, result);
        }

        @Override
        public ShapedRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buffer) {
            int width = buffer.m_130242_();
            int height = buffer.m_130242_();
            String group = buffer.m_130277_();
            NonNullList<Ingredient> items = NonNullList.m_122780_(width * height, Ingredient.f_43901_);
            for (int k = 0; k < items.size(); ++k) {
                items.set(k, Ingredient.m_43940_(buffer));
            }
            ItemStack result = buffer.m_130267_();
            return new ShapedRecipe(id, group, width, height, items, result);
        }

        @Override
        public void m_6178_(FriendlyByteBuf buffer, ShapedRecipe recipe) {
            buffer.m_130130_(recipe.width);
            buffer.m_130130_(recipe.height);
            buffer.m_130070_(recipe.group);
            for (Ingredient ingredient : recipe.recipeItems) {
                ingredient.m_43923_(buffer);
            }
            buffer.m_130055_(recipe.result);
        }
    }
}
