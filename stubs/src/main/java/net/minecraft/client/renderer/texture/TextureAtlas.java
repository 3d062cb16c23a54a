// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.texture.TextureAtlas (only what the mod uses).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation f_118259_ = new ResourceLocation("textures/atlas/blocks.png");
    public static final ResourceLocation f_118260_ = new ResourceLocation("textures/atlas/particles.png");
    private final Map<ResourceLocation, TextureAtlasSprite> texturesByName = new HashMap<>();
    private final ResourceLocation location;

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    @Override
    public void m_6704_(ResourceManager resourceManager) {
    }

    /**
     * An unknown name gets a new, cached, blank 16x16 sprite, where Minecraft returns the atlas's
     * missing sprite.
     */
    public TextureAtlasSprite m_118316_(ResourceLocation name) {
        return this.texturesByName.computeIfAbsent(name, key -> new TextureAtlasSprite(this, key, 16, 16));
    }

    public ResourceLocation m_118330_() {
        return this.location;
    }
}
