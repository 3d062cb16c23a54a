// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.storage.loot.Serializer (only what the mod uses).
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

public interface Serializer<T> {
    void m_6170_(JsonObject json, T value, JsonSerializationContext context);

    T m_7561_(JsonObject json, JsonDeserializationContext context);
}
