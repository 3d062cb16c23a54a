/*
 * Wraps a ShaderInstance and passes blur parameters to it by uniform name: an input size, an
 * output size, a blur direction and a radius. Each setter looks up its Uniform, hands over the
 * values only when one is returned, and returns this so the calls can be chained.
 */
package selnenor.vault.client.shader;

import com.mojang.blaze3d.shaders.Uniform;

import net.minecraft.client.renderer.ShaderInstance;

public class BlurPositionTexShader extends AbstractShader {

    /**
     * These constants are the lookup keys for the setters below.
     */
    public static final String UNIFORM_IN_SIZE  = "InSize";
    public static final String UNIFORM_OUT_SIZE = "OutSize";
    public static final String UNIFORM_BLUR_DIR = "BlurDir";
    public static final String UNIFORM_RADIUS   = "Radius";

    public BlurPositionTexShader(ShaderInstance shaderInstance) {
        super(shaderInstance);
    }

    public BlurPositionTexShader withInSize(float width, float height) {
        Uniform uniform = this.shaderInstance.m_173348_(UNIFORM_IN_SIZE);

        // A null lookup result is skipped without error, so the chain still runs when this uniform
        // is absent.
        if (uniform != null) {
            uniform.m_7971_(width, height);
        }

        return this;
    }

    public BlurPositionTexShader withOutSize(float width, float height) {
        Uniform uniform = this.shaderInstance.m_173348_(UNIFORM_OUT_SIZE);

        if (uniform != null) {
            uniform.m_7971_(width, height);
        }

        return this;
    }

    public BlurPositionTexShader withBlurDirection(float x, float y) {
        Uniform uniform = this.shaderInstance.m_173348_(UNIFORM_BLUR_DIR);

        if (uniform != null) {
            uniform.m_7971_(x, y);
        }

        return this;
    }

    /**
     * Unlike the other setters, this passes one float, through m_5985_ instead of m_7971_.
     */
    public BlurPositionTexShader withRadius(float radius) {
        Uniform uniform = this.shaderInstance.m_173348_(UNIFORM_RADIUS);

        if (uniform != null) {
            uniform.m_5985_(radius);
        }

        return this;
    }
}
