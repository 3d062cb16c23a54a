// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.texture.SimpleTexture (only what the mod uses).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.io.IOException;
import java.io.InputStream;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class SimpleTexture extends AbstractTexture {
    protected final ResourceLocation f_118129_;
    @Nullable
    private NativeImage image;

    public SimpleTexture(ResourceLocation location) {
        this.f_118129_ = location;
    }

    @Override
    public void m_6704_(ResourceManager resourceManager) throws IOException {
        // The decoded image is only kept, not uploaded to the GPU as Minecraft does.
        try (InputStream stream = resourceManager.m_142591_(this.f_118129_).m_6679_()) {
            this.image = NativeImage.m_85058_(stream);
        }
    }
}
