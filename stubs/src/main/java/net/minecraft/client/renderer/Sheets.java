// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.Sheets (only what the mod uses).
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

public class Sheets {
    public static final ResourceLocation f_110740_ = new ResourceLocation("textures/atlas/chest.png");

    public static RenderType m_110790_() {
        return RenderType.m_110452_(TextureAtlas.f_118259_);
    }

    public static RenderType m_110791_() {
        return RenderType.m_110473_(TextureAtlas.f_118259_);
    }

    public static RenderType m_110792_() {
        return RenderType.m_110470_(TextureAtlas.f_118259_);
    }
}
