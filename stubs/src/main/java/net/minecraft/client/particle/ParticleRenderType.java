// Stand-in for Minecraft 1.18.2: net.minecraft.client.particle.ParticleRenderType (only what the mod uses).
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.client.renderer.texture.TextureManager;

public interface ParticleRenderType {
    ParticleRenderType f_107430_ = new Sheet("PARTICLE_SHEET_OPAQUE");
    ParticleRenderType f_107431_ = new Sheet("PARTICLE_SHEET_TRANSLUCENT");
    ParticleRenderType f_107433_ = new ParticleRenderType() {
        @Override
        public void m_6505_(BufferBuilder builder, TextureManager textureManager) {
        }

        @Override
        public void m_6294_(Tesselator tesselator) {
        }

        @Override
        public String toString() {
            return "CUSTOM";
        }
    };
    ParticleRenderType f_107434_ = new ParticleRenderType() {
        @Override
        public void m_6505_(BufferBuilder builder, TextureManager textureManager) {
        }

        @Override
        public void m_6294_(Tesselator tesselator) {
        }

        @Override
        public String toString() {
            return "NO_RENDER";
        }
    };

    void m_6505_(BufferBuilder builder, TextureManager textureManager);

    void m_6294_(Tesselator tesselator);

    final class Sheet implements ParticleRenderType {
        private final String name;

        Sheet(String name) {
            this.name = name;
        }

        @Override
        public void m_6505_(BufferBuilder builder, TextureManager textureManager) {
            // This only starts a quad buffer. Minecraft's sheets also set the particle shader, the
            // atlas texture, depth writes and blending (off for the opaque sheet, on for the
            // translucent one), so here both sheets act alike.
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85813_);
        }

        @Override
        public void m_6294_(Tesselator tesselator) {
            tesselator.m_85914_();
        }

        @Override
        public String toString() {
            return this.name;
        }
    }
}
