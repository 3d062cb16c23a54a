// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.entity.EntityRenderers (only what the mod uses).
package net.minecraft.client.renderer.entity;

import com.google.common.collect.ImmutableMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderers {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new HashMap<>();

    public static <T extends Entity> void m_174036_(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    public static Map<EntityType<?>, EntityRenderer<?>> m_174049_(EntityRendererProvider.Context context) {
        ImmutableMap.Builder<EntityType<?>, EntityRenderer<?>> builder = ImmutableMap.builder();
        // In this stub a failing provider's exception escapes unchanged, while vanilla wraps it in
        // an IllegalArgumentException naming the entity type.
        PROVIDERS.forEach((type, provider) -> builder.put(type, provider.m_174009_(context)));
        return builder.build();
    }
}
