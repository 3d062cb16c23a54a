// Stand-in for Minecraft 1.18.2: com.mojang.blaze3d.vertex.VertexConsumer (only what the mod uses).
package com.mojang.blaze3d.vertex;

import com.mojang.math.Matrix3f;
import com.mojang.math.Matrix4f;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraftforge.client.extensions.IForgeVertexConsumer;

/**
 * Default methods forward to the primitive setters; quad bulk data is handled differently from the
 * game, as noted below.
 */
public interface VertexConsumer extends IForgeVertexConsumer {
    VertexConsumer m_5483_(double x, double y, double z);

    VertexConsumer m_6122_(int red, int green, int blue, int alpha);

    VertexConsumer m_7421_(float u, float v);

    VertexConsumer m_7122_(int u, int v);

    VertexConsumer m_7120_(int u, int v);

    VertexConsumer m_5601_(float x, float y, float z);

    void m_5752_();

    void m_142461_(int red, int green, int blue, int alpha);

    void m_141991_();

    default void m_5954_(float x, float y, float z, float red, float green, float blue, float alpha, float u, float v,
                         int overlay, int light, float normalX, float normalY, float normalZ) {
        this.m_5483_(x, y, z);
        this.m_85950_(red, green, blue, alpha);
        this.m_7421_(u, v);
        this.m_86008_(overlay);
        this.m_85969_(light);
        this.m_5601_(normalX, normalY, normalZ);
        this.m_5752_();
    }

    default VertexConsumer m_85950_(float red, float green, float blue, float alpha) {
        return this.m_6122_((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
    }

    default VertexConsumer m_193479_(int argb) {
        return this.m_6122_(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24);
    }

    default VertexConsumer m_85969_(int packedLight) {
        return this.m_7120_(packedLight & 65535, packedLight >> 16 & 65535);
    }

    default VertexConsumer m_86008_(int packedOverlay) {
        return this.m_7122_(packedOverlay & 65535, packedOverlay >> 16 & 65535);
    }

    default VertexConsumer m_85982_(Matrix4f matrix, float x, float y, float z) {
        float[] p = PoseStack.transform(matrix, x, y, z);
        return this.m_5483_(p[0], p[1], p[2]);
    }

    default VertexConsumer m_85977_(Matrix3f matrix, float x, float y, float z) {
        float[] n = PoseStack.transformNormal(matrix, x, y, z);
        return this.m_5601_(n[0], n[1], n[2]);
    }

    default void m_85987_(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, int light, int overlay) {
        this.m_85995_(pose, quad, new float[]{1.0F, 1.0F, 1.0F, 1.0F}, red, green, blue, new int[]{light, light, light, light}, overlay, false);
    }

    default void m_85995_(PoseStack.Pose pose, BakedQuad quad, float[] colorMuls, float red, float green, float blue,
                          int[] lights, int overlay, boolean mulColor) {
        int[] data = quad.m_111303_();
        // Stride comes from the array length here (32 ints give 8), while the game uses the block
        // format's fixed size.
        int stride = data.length / 4;
        for (int i = 0; i < 4 && stride >= 6; i++) {
            int o = i * stride;
            float x = Float.intBitsToFloat(data[o]);
            float y = Float.intBitsToFloat(data[o + 1]);
            float z = Float.intBitsToFloat(data[o + 2]);
            float r = colorMuls[i] * red;
            float g = colorMuls[i] * green;
            float b = colorMuls[i] * blue;
            if (mulColor) {
                int c = data[o + 3];
                r *= (c & 255) / 255.0F;
                g *= (c >> 8 & 255) / 255.0F;
                b *= (c >> 16 & 255) / 255.0F;
            }
            float u = Float.intBitsToFloat(data[o + 4]);
            float v = Float.intBitsToFloat(data[o + 5]);
            float[] p = PoseStack.transform(pose.m_85861_(), x, y, z);
            // Every vertex gets the transformed up vector as its normal, while the game uses the
            // normal of the quad's facing direction.
            float[] n = PoseStack.transformNormal(pose.m_85864_(), 0.0F, 1.0F, 0.0F);
            this.m_5954_(p[0], p[1], p[2], r, g, b, 1.0F, u, v, overlay, lights[i], n[0], n[1], n[2]);
        }
    }
}
