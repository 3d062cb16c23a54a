// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.texture.TextureManager (only what the mod uses).
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureManager implements AutoCloseable {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final Map<String, Integer> prefixRegister = new HashMap<>();
    @Nullable
    private final ResourceManager resourceManager;

    public TextureManager(@Nullable ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = this.byPath.put(location, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    public AbstractTexture m_118506_(ResourceLocation location) {
        AbstractTexture texture = this.byPath.get(location);
        if (texture == null) {
            texture = new SimpleTexture(location);
            if (this.resourceManager != null) {
                // Both kinds of failure are swallowed and the blank texture is kept, where
                // Minecraft swaps in the missing texture on an I/O error and crashes on others.
                try {
                    texture.m_6704_(this.resourceManager);
                } catch (IOException | RuntimeException e) {
                    // a missing image stays blank
                }
            }
            this.byPath.put(location, texture);
        }
        return texture;
    }

    public AbstractTexture m_174786_(ResourceLocation location, AbstractTexture defaultTexture) {
        return this.byPath.getOrDefault(location, defaultTexture);
    }

    public ResourceLocation m_118490_(String name, DynamicTexture texture) {
        int next = this.prefixRegister.merge(name, 1, Integer::sum);
        ResourceLocation location = new ResourceLocation(String.format(java.util.Locale.ROOT, "dynamic/%s_%d", name, next));
        this.m_118495_(location, texture);
        return location;
    }

    public void m_118513_(ResourceLocation location) {
        AbstractTexture texture = this.byPath.remove(location);
        if (texture != null) {
            texture.close();
        }
    }

    @Override
    public void close() {
        this.byPath.values().forEach(AbstractTexture::close);
        this.byPath.clear();
    }
}
