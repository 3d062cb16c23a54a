// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.RenderStateShard (only what the mod uses).
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
    protected final String f_110133_;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.f_110133_ = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void m_110185_() {
        this.setupState.run();
    }

    public void m_110188_() {
        this.clearState.run();
    }

    @Override
    public String toString() {
        return this.f_110133_;
    }

    public static class BooleanStateShard extends RenderStateShard {
        private final boolean enabled;

        public BooleanStateShard(String name, Runnable setupState, Runnable clearState, boolean enabled) {
            super(name, setupState, clearState);
            this.enabled = enabled;
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class ShaderStateShard extends RenderStateShard {
        private final java.util.Optional<java.util.function.Supplier<ShaderInstance>> shader;

        public ShaderStateShard(java.util.function.Supplier<ShaderInstance> shader) {
            super("shader", () -> {
            }, () -> {
            });
            this.shader = java.util.Optional.of(shader);
        }

        public ShaderStateShard() {
            super("shader", () -> {
            }, () -> {
            });
            this.shader = java.util.Optional.empty();
        }
    }

    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard(Runnable setupState, Runnable clearState) {
            super("texture", setupState, clearState);
        }

        EmptyTextureStateShard() {
            super("texture", () -> {
            }, () -> {
            });
        }

        public java.util.Optional<ResourceLocation> m_142706_() {
            return java.util.Optional.empty();
        }
    }

    public static class TextureStateShard extends EmptyTextureStateShard {
        private final java.util.Optional<ResourceLocation> texture;
        private final boolean blur;
        private final boolean mipmap;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super(() -> {
            }, () -> {
            });
            this.texture = java.util.Optional.of(texture);
            this.blur = blur;
            this.mipmap = mipmap;
        }

        @Override
        public java.util.Optional<ResourceLocation> m_142706_() {
            return this.texture;
        }

        @Override
        public String toString() {
            return this.f_110133_ + "[" + this.texture + "(blur=" + this.blur + ", mipmap=" + this.mipmap + ")]";
        }
    }

    public static class LightmapStateShard extends BooleanStateShard {
        public LightmapStateShard(boolean enabled) {
            super("lightmap", () -> {
            }, () -> {
            }, enabled);
        }
    }

    public static class OverlayStateShard extends BooleanStateShard {
        public OverlayStateShard(boolean enabled) {
            super("overlay", () -> {
            }, () -> {
            }, enabled);
        }
    }

    public static class CullStateShard extends BooleanStateShard {
        public CullStateShard(boolean enabled) {
            super("cull", () -> {
            }, () -> {
            }, enabled);
        }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        public DepthTestStateShard(String name, int depthFunc) {
            super("depth_test", () -> {
            }, () -> {
            });
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(boolean writeColor, boolean writeDepth) {
            super("write_mask_state", () -> {
            }, () -> {
            });
        }
    }

    public static class LayeringStateShard extends RenderStateShard {
        public LayeringStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class OutputStateShard extends RenderStateShard {
        public OutputStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class LineStateShard extends RenderStateShard {
        public LineStateShard(java.util.OptionalDouble width) {
            super("line_width", () -> {
            }, () -> {
            });
        }
    }
}
