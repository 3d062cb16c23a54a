// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.GameRenderer (only what the mod uses).
package net.minecraft.client.renderer;

import com.mojang.math.Matrix4f;
import javax.annotation.Nullable;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

public class GameRenderer implements AutoCloseable {
    private static final ShaderInstance POSITION = new ShaderInstance("position", com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85814_);
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color", com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85815_);
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex", com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85817_);
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color", com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85819_);
    private static final ShaderInstance POSITION_COLOR_TEX = new ShaderInstance("position_color_tex", com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85818_);
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();
    @Nullable
    private PostChain postEffect;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    @Nullable
    public static ShaderInstance m_172811_() {
        return POSITION_COLOR;
    }

    @Nullable
    public static ShaderInstance m_172814_() {
        return POSITION_COLOR_TEX;
    }

    @Nullable
    public static ShaderInstance m_172817_() {
        return POSITION_TEX;
    }

    @Nullable
    public static ShaderInstance m_172820_() {
        return POSITION_TEX_COLOR;
    }

    @Nullable
    public static ShaderInstance m_172829_() {
        return POSITION_COLOR_TEX;
    }

    public Camera m_109153_() {
        return this.mainCamera;
    }

    public LightTexture m_109154_() {
        return this.lightTexture;
    }

    @Nullable
    public PostChain m_109149_() {
        return this.postEffect;
    }

    public void m_109128_(ResourceLocation location) {
        this.postEffect = new PostChain(location);
    }

    public void m_109086_() {
        this.postEffect = null;
    }

    public Matrix4f m_172716_(double fov) {
        Matrix4f matrix = new Matrix4f();
        matrix.m_27624_();
        return matrix;
    }

    @Override
    public void close() {
    }
}
