// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.RenderBuffers (only what the mod uses).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import java.util.SortedMap;
import java.util.TreeMap;

public class RenderBuffers {
    private final SortedMap<RenderType, BufferBuilder> fixedBuffers = new TreeMap<>(java.util.Comparator.comparing(RenderType::toString));
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.m_109900_(this.fixedBuffers, new BufferBuilder(256));
    private final MultiBufferSource.BufferSource crumblingBufferSource = MultiBufferSource.m_109898_(new BufferBuilder(256));

    public MultiBufferSource.BufferSource m_110104_() {
        return this.bufferSource;
    }

}
