// Stand-in for Minecraft 1.18.2: net.minecraft.world.item.crafting.Ingredient (only what the mod uses).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient f_43901_ = new Ingredient(new ItemStack[0]);

    private final ItemStack[] items;

    protected Ingredient(ItemStack[] items) {
        this.items = items;
    }

    public ItemStack[] m_43908_() {
        return this.items;
    }

    @Override
    public boolean test(@Nullable ItemStack stack) {
        if (stack == null) {
            return false;
        }
        if (this.m_43947_()) {
            return stack.m_41619_();
        }
        for (ItemStack item : this.items) {
            if (item.m_150930_(stack.m_41720_())) {
                return true;
            }
        }
        return false;
    }

    public boolean m_43947_() {
        return this.items.length == 0;
    }

    public JsonElement m_43942_() {
        JsonArray array = new JsonArray();
        for (ItemStack stack : this.items) {
            JsonObject object = new JsonObject();
            object.addProperty("item", String.valueOf(stack.m_41720_().getRegistryName()));
            array.add(object);
        }
        return array.size() == 1 ? array.get(0) : array;
    }

    public void m_43923_(FriendlyByteBuf buffer) {
        buffer.m_130130_(this.items.length);
        for (ItemStack stack : this.items) {
            buffer.m_130055_(stack);
        }
    }

    public static Ingredient m_43940_(FriendlyByteBuf buffer) {
        int size = buffer.m_130242_();
        ItemStack[] items = new ItemStack[size];
        for (int i = 0; i < size; ++i) {
            items[i] = buffer.m_130267_();
        }
        return new Ingredient(items);
    }

    public static Ingredient m_43929_(ItemLike... items) {
        return m_43921_(Arrays.stream(items).map(ItemStack::new).toArray(ItemStack[]::new));
    }

    public static Ingredient m_43927_(ItemStack... stacks) {
        return m_43921_(stacks);
    }

    private static Ingredient m_43921_(ItemStack[] stacks) {
        List<ItemStack> list = new ArrayList<>();
        for (ItemStack stack : stacks) {
            if (!stack.m_41619_()) {
                list.add(stack);
            }
        }
        return list.isEmpty() ? f_43901_ : new Ingredient(list.toArray(new ItemStack[0]));
    }

    public static Ingredient m_43917_(@Nullable JsonElement json) {
        if (json == null || json.isJsonNull()) {
            throw new JsonSyntaxException("Item cannot be null");
        }
        List<ItemStack> stacks = new ArrayList<>();
        if (json.isJsonObject()) {
            stacks.add(itemFromJson(json.getAsJsonObject()));
        } else if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            if (array.size() == 0) {
                throw new JsonSyntaxException("Item array cannot be empty, at least one item must be defined");
            }
            for (JsonElement element : array) {
                if (!element.isJsonObject()) {
                    throw new JsonSyntaxException("Expected item to be object");
                }
                stacks.add(itemFromJson(element.getAsJsonObject()));
            }
        } else {
            throw new JsonSyntaxException("Expected item to be object or array of objects");
        }
        return new Ingredient(stacks.toArray(new ItemStack[0]));
    }

    private static ItemStack itemFromJson(JsonObject json) {
        if (json.has("tag")) {
            // Any entry with a "tag" key throws here, even when it also has an "item" key; the
            // game's Ingredient accepts tag entries and matches every item in that tag.
            throw new JsonParseException("Item tags in ingredients are not supported here: " + json.get("tag").getAsString());
        }
        if (!json.has("item")) {
            throw new JsonParseException("An ingredient entry needs either a tag or an item");
        }
        return new ItemStack(ShapedRecipe.m_151278_(json));
    }
}
