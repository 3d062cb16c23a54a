// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.blockentity.BlockEntityRenderers (only what the mod uses).
package net.minecraft.client.renderer.blockentity;

import com.google.common.collect.ImmutableMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderers {
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> PROVIDERS = new HashMap<>();

    public static <T extends BlockEntity> void m_173590_(BlockEntityType<? extends T> type, BlockEntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    public static Map<BlockEntityType<?>, BlockEntityRenderer<?>> m_173598_(BlockEntityRendererProvider.Context context) {
        ImmutableMap.Builder<BlockEntityType<?>, BlockEntityRenderer<?>> builder = ImmutableMap.builder();
        // The map starts empty and provider exceptions pass through; Minecraft pre-registers
        // vanilla renderers and wraps failures in IllegalStateException.
        PROVIDERS.forEach((type, provider) -> builder.put(type, provider.m_173570_(context)));
        return builder.build();
    }
}
