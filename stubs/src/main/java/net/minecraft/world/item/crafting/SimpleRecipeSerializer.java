// Stand-in for Minecraft 1.18.2: net.minecraft.world.item.crafting.SimpleRecipeSerializer (only what the mod uses).
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistryEntry;

import java.util.function.Function;

/** Serializer of a recipe that has nothing to read or write beyond its id. */
public class SimpleRecipeSerializer<T extends Recipe<?>> extends ForgeRegistryEntry<RecipeSerializer<?>> implements RecipeSerializer<T> {
    private final Function<ResourceLocation, T> constructor;

    public SimpleRecipeSerializer(Function<ResourceLocation, T> constructor) {
        this.constructor = constructor;
    }

    @Override
    public T m_6729_(ResourceLocation id, JsonObject json) {
        return this.constructor.apply(id);
    }

    @Override
    public T m_8005_(ResourceLocation id, FriendlyByteBuf buffer) {
        return this.constructor.apply(id);
    }

    @Override
    public void m_6178_(FriendlyByteBuf buffer, T recipe) {
    }
}
