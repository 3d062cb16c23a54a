package selnenor.vault.client.shader;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.ShaderInstance;

/**
 * Wraps one loaded shader program so a subclass can offer typed setters for its uniforms; enable
 * makes it the shader the next draw uses.
 */
public abstract class AbstractShader {
    protected final ShaderInstance shaderInstance;

    protected AbstractShader(ShaderInstance shaderInstance) {
        this.shaderInstance = shaderInstance;
    }

    public ShaderInstance getShaderInstance() {
        return this.shaderInstance;
    }

    public void enable() {
        RenderSystem.m_157427_(() -> this.shaderInstance);
    }
}
