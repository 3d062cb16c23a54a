// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.RenderType (only what the mod uses).
package net.minecraft.client.renderer;

import com.google.common.collect.ImmutableList;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();
    private static final ResourceLocation BLOCK_ATLAS = new ResourceLocation("textures/atlas/blocks.png");
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                      boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    private static RenderType cached(String name, VertexFormat format, VertexFormat.Mode mode, ResourceLocation texture) {
        String key = texture == null ? name : name + "[" + texture + "]";
        return CACHE.computeIfAbsent(key, k -> {
            CompositeState.CompositeStateBuilder builder = CompositeState.m_110628_();
            if (texture != null) {
                builder.m_173290_(new TextureStateShard(texture, false, false));
            }
            return m_173215_(name, format, mode, 256, true, false, builder.m_110691_(true));
        });
    }

    public static RenderType m_110451_() {
        return cached("solid", DefaultVertexFormat.f_85811_, VertexFormat.Mode.QUADS, BLOCK_ATLAS);
    }

    public static RenderType m_110457_() {
        return cached("cutout_mipped", DefaultVertexFormat.f_85811_, VertexFormat.Mode.QUADS, BLOCK_ATLAS);
    }

    public static RenderType m_110463_() {
        return cached("cutout", DefaultVertexFormat.f_85811_, VertexFormat.Mode.QUADS, BLOCK_ATLAS);
    }

    public static RenderType m_110466_() {
        return cached("translucent", DefaultVertexFormat.f_85811_, VertexFormat.Mode.QUADS, BLOCK_ATLAS);
    }

    public static RenderType m_110431_(ResourceLocation texture) {
        return cached("armor_cutout_no_cull", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType m_110446_(ResourceLocation texture) {
        return cached("entity_solid", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType m_110452_(ResourceLocation texture) {
        return cached("entity_cutout", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType m_110458_(ResourceLocation texture) {
        return cached("entity_cutout_no_cull", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType m_110470_(ResourceLocation texture) {
        return cached("entity_translucent_cull", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType m_110473_(ResourceLocation texture) {
        return cached("entity_translucent", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType m_110488_(ResourceLocation texture) {
        return cached("eyes", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType m_110497_(ResourceLocation texture) {
        return cached("text", DefaultVertexFormat.f_85820_, VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType m_110481_() {
        return cached("armor_glint", DefaultVertexFormat.f_85817_, VertexFormat.Mode.QUADS, null);
    }

    public static RenderType m_110484_() {
        return cached("armor_entity_glint", DefaultVertexFormat.f_85817_, VertexFormat.Mode.QUADS, null);
    }

    public static RenderType m_110487_() {
        return cached("glint_translucent", DefaultVertexFormat.f_85817_, VertexFormat.Mode.QUADS, null);
    }

    public static RenderType m_110490_() {
        return cached("glint", DefaultVertexFormat.f_85817_, VertexFormat.Mode.QUADS, null);
    }

    public static RenderType m_110493_() {
        return cached("glint_direct", DefaultVertexFormat.f_85817_, VertexFormat.Mode.QUADS, null);
    }

    public static RenderType m_110496_() {
        return cached("entity_glint", DefaultVertexFormat.f_85817_, VertexFormat.Mode.QUADS, null);
    }

    public static RenderType m_110499_() {
        return cached("entity_glint_direct", DefaultVertexFormat.f_85817_, VertexFormat.Mode.QUADS, null);
    }

    public static RenderType m_110504_() {
        return cached("lines", DefaultVertexFormat.f_166851_, VertexFormat.Mode.LINES, null);
    }

    public static List<RenderType> m_110506_() {
        return ImmutableList.of(m_110451_(), m_110457_(), m_110463_(), m_110466_());
    }

    public static CompositeRenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                               boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }


    public int m_110507_() {
        return this.bufferSize;
    }

    public VertexFormat m_110508_() {
        return this.format;
    }

    public VertexFormat.Mode m_173186_() {
        return this.mode;
    }

    public static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> {
            }, () -> {
            });
            this.state = state;
        }

        public CompositeState m_173265_() {
            return this.state;
        }

        @Override
        public String toString() {
            return "RenderType[" + this.f_110133_ + ":" + this.state + "]";
        }
    }

    public static final class CompositeState {
        public final EmptyTextureStateShard f_110576_;
        final ShaderStateShard shaderState;
        final TransparencyStateShard transparencyState;
        final boolean outline;

        CompositeState(EmptyTextureStateShard textureState, ShaderStateShard shaderState,
                       TransparencyStateShard transparencyState, boolean outline) {
            this.f_110576_ = textureState;
            this.shaderState = shaderState;
            this.transparencyState = transparencyState;
            this.outline = outline;
        }

        public static CompositeStateBuilder m_110628_() {
            return new CompositeStateBuilder();
        }

        @Override
        public String toString() {
            return "CompositeState[" + this.f_110576_ + ", " + this.shaderState + ", " + this.transparencyState + "]";
        }

        public static class CompositeStateBuilder {
            private EmptyTextureStateShard textureState = new EmptyTextureStateShard();
            private ShaderStateShard shaderState = new ShaderStateShard();
            private TransparencyStateShard transparencyState = new TransparencyStateShard("no_transparency", () -> {
            }, () -> {
            });

            CompositeStateBuilder() {
            }

            public CompositeStateBuilder m_173290_(EmptyTextureStateShard textureState) {
                this.textureState = textureState;
                return this;
            }

            public CompositeState m_110691_(boolean outline) {
                return new CompositeState(this.textureState, this.shaderState, this.transparencyState, outline);
            }
        }
    }
}
