// Stand-in for Minecraft 1.18.2: com.mojang.blaze3d.systems.RenderSystem (only what the mod uses).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Matrix4f;
import com.mojang.math.Vector3f;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

/**
 * State such as shader colour, texture ids, the shader supplier, lights, line width and matrices
 * is only held in static fields; most void methods have empty bodies, so no OpenGL call is made,
 * and the projection matrix never changes from its first value.
 */
public class RenderSystem {
    private static final PoseStack MODEL_VIEW_STACK = new PoseStack();
    private static final float[] SHADER_COLOR = new float[]{1.0F, 1.0F, 1.0F, 1.0F};
    private static final int[] SHADER_TEXTURES = new int[12];
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static Matrix4f modelViewMatrix = new Matrix4f();
    private static Supplier<ShaderInstance> shader;
    private static final Vector3f[] SHADER_LIGHTS = new Vector3f[2];
    private static float lineWidth = 1.0F;

    public static boolean m_69586_() {
        return true;
    }

    public static void m_69879_(Runnable call) {
        call.run();
    }

    public static void m_69890_(Runnable fancy) {
        fancy.run();
    }

    public static void m_69478_() {
    }

    public static void m_69461_() {
    }

    public static void m_69453_() {
    }

    public static void m_69408_(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest) {
    }

    public static void m_69416_(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest,
                                GlStateManager.SourceFactor sourceAlpha, GlStateManager.DestFactor destAlpha) {
    }

    public static void m_69482_() {
    }

    public static void m_69465_() {
    }

    public static void m_69456_(int func) {
    }

    public static void m_69458_(boolean flag) {
    }

    public static void m_69472_() {
    }

    public static void m_69493_() {
    }

    public static void m_69464_() {
    }

    public static void m_69481_() {
    }

    public static void m_69488_(int x, int y, int width, int height) {
    }

    public static void m_69471_() {
    }

    public static void m_69421_(int mask, boolean checkError) {
    }

    public static void m_69925_(int func, int ref, int mask) {
    }

    public static void m_69960_(int mask) {
    }

    public static void m_69927_(int stencilFail, int depthFail, int depthPass) {
    }

    public static void m_69832_(float width) {
        lineWidth = width;
    }

    public static void m_157429_(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    public static float[] m_157197_() {
        return SHADER_COLOR;
    }

    public static void m_157456_(int unit, ResourceLocation texture) {
        if (unit >= 0 && unit < SHADER_TEXTURES.length) {
            SHADER_TEXTURES[unit] = net.minecraft.client.Minecraft.m_91087_().m_91097_().m_118506_(texture).m_117963_();
        }
    }

    public static void m_157453_(int unit, int textureId) {
        if (unit >= 0 && unit < SHADER_TEXTURES.length) {
            SHADER_TEXTURES[unit] = textureId;
        }
    }

    public static int m_157203_(int unit) {
        return unit >= 0 && unit < SHADER_TEXTURES.length ? SHADER_TEXTURES[unit] : 0;
    }

    public static void m_157427_(Supplier<ShaderInstance> shaderSupplier) {
        shader = shaderSupplier;
    }

    public static PoseStack m_157191_() {
        return MODEL_VIEW_STACK;
    }

    public static void m_157182_() {
        modelViewMatrix = MODEL_VIEW_STACK.m_85850_().m_85861_().m_27658_();
    }

    // getProjectionMatrix
    public static Matrix4f m_157192_() {
        return projectionMatrix;
    }

    // getShader: the shader set last, or null before any is set.
    public static ShaderInstance m_157196_() {
        return shader == null ? null : shader.get();
    }

    public static void m_157450_(Vector3f light0, Vector3f light1) {
        SHADER_LIGHTS[0] = light0;
        SHADER_LIGHTS[1] = light1;
    }
}
