// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.texture.DynamicTexture (only what the mod uses).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import javax.annotation.Nullable;
import net.minecraft.server.packs.resources.ResourceManager;

public class DynamicTexture extends AbstractTexture {
    @Nullable
    private NativeImage pixels;

    /**
     * Nothing is uploaded here, unlike Minecraft, which sends the image to the GPU when
     * constructed.
     */
    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    public DynamicTexture(int width, int height, boolean clear) {
        this.pixels = new NativeImage(width, height, clear);
    }

    @Override
    public void m_6704_(ResourceManager resourceManager) {
    }

    @Override
    public void close() {
        if (this.pixels != null) {
            this.pixels.close();
            this.m_117964_();
            this.pixels = null;
        }
    }
}
