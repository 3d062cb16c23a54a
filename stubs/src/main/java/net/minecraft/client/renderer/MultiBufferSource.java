// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.MultiBufferSource (only what the mod uses).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.Map;

public interface MultiBufferSource {
    static BufferSource m_109898_(BufferBuilder builder) {
        return m_109900_(new HashMap<>(), builder);
    }

    static BufferSource m_109900_(Map<RenderType, BufferBuilder> fixedBuffers, BufferBuilder builder) {
        return new BufferSource(builder, fixedBuffers);
    }

    VertexConsumer m_6299_(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        protected final BufferBuilder f_109904_;
        protected final Map<RenderType, BufferBuilder> f_109905_;
        protected RenderType f_109906_;

        protected BufferSource(BufferBuilder builder, Map<RenderType, BufferBuilder> fixedBuffers) {
            this.f_109904_ = builder;
            this.f_109905_ = fixedBuffers;
        }

        @Override
        public VertexConsumer m_6299_(RenderType renderType) {
            BufferBuilder builder = this.f_109905_.getOrDefault(renderType, this.f_109904_);
            if (this.f_109906_ != null && this.f_109906_ != renderType && !this.f_109905_.containsKey(this.f_109906_)) {
                this.m_109912_(this.f_109906_);
            }
            if (!builder.m_85732_()) {
                builder.m_166779_(renderType.m_173186_(), renderType.m_110508_());
            }
            this.f_109906_ = renderType;
            return builder;
        }

        public void m_109911_() {
            if (this.f_109906_ != null) {
                this.m_109912_(this.f_109906_);
            }
            for (RenderType type : this.f_109905_.keySet()) {
                this.m_109912_(type);
            }
            this.f_109906_ = null;
        }

        public void m_109912_(RenderType renderType) {
            BufferBuilder builder = this.f_109905_.getOrDefault(renderType, this.f_109904_);
            if (builder.m_85732_()) {
                builder.m_85721_();
            }
            if (this.f_109906_ == renderType) {
                this.f_109906_ = null;
            }
        }
    }
}
