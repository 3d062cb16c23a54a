// Stand-in for Forge 1.18.2: net.minecraftforge.common.loot.GlobalLootModifierSerializer.
package net.minecraftforge.common.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistryEntry;

public abstract class GlobalLootModifierSerializer<T extends IGlobalLootModifier> extends ForgeRegistryEntry<GlobalLootModifierSerializer<?>> {
    public abstract T read(ResourceLocation location, JsonObject object, LootItemCondition[] ailootcondition);

    public abstract JsonObject write(T instance);

    // A JSON object with the modifier's type and its "conditions" array, each condition named by its type's id.
    public JsonObject makeConditions(LootItemCondition[] conditions) {
        // Each condition is written as its type alone, dropping its other fields; Forge serializes
        // full conditions through its loot Gson.
        JsonObject json = new JsonObject();
        ResourceLocation type = ForgeRegistries.LOOT_MODIFIER_SERIALIZERS.getKey(this);
        if (type != null) {
            json.addProperty("type", type.toString());
        }
        JsonArray array = new JsonArray();
        for (LootItemCondition condition : conditions) {
            JsonObject entry = new JsonObject();
            entry.addProperty("condition", String.valueOf(condition.m_7940_()));
            array.add(entry);
        }
        json.add("conditions", array);
        return json;
    }
}
