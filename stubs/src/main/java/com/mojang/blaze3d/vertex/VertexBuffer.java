// Stand-in for Minecraft 1.18.2: com.mojang.blaze3d.vertex.VertexBuffer (only what the mod uses).
package com.mojang.blaze3d.vertex;

import com.mojang.math.Matrix4f;
import net.minecraft.client.renderer.ShaderInstance;

/**
 * Upload only records the vertex count; m_166867_ draws nothing in this stub.
 */
public class VertexBuffer implements AutoCloseable {
    private static VertexBuffer bound;
    private int vertexCount;

    public void m_85921_() {
        bound = this;
    }

    public void m_85925_(BufferBuilder builder) {
        if (builder.m_85732_()) {
            builder.m_85721_();
        }
        this.vertexCount = builder.m_85729_();
    }

    public void m_166867_(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
    }

    public static void m_85931_() {
        bound = null;
    }

    @Override
    public void close() {
        if (bound == this) {
            bound = null;
        }
    }
}
