// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.ShaderInstance (only what the mod uses).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;

public class ShaderInstance implements AutoCloseable {
    private static final AbstractUniform DUMMY_UNIFORM = new AbstractUniform();
    private final String name;
    private final VertexFormat vertexFormat;
    private final Map<String, Uniform> uniforms = new HashMap<>();

    public ShaderInstance(String name, VertexFormat vertexFormat) {
        this.name = name;
        this.vertexFormat = vertexFormat;
    }

    @Nullable
    public Uniform m_173348_(String name) {
        // Unknown names get a new uniform here, never null; Minecraft returns null for uniforms
        // the shader lacks.
        return this.uniforms.computeIfAbsent(name, Uniform::new);
    }

    public AbstractUniform m_173356_(String name) {
        Uniform uniform = this.m_173348_(name);
        return uniform == null ? DUMMY_UNIFORM : uniform;
    }

    @Override
    public void close() {
    }
}
