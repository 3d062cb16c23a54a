// Stand-in for Minecraft 1.18.2: com.mojang.blaze3d.vertex.VertexFormat (only what the mod uses).
package com.mojang.blaze3d.vertex;

import com.google.common.collect.ImmutableList;

public class VertexFormat {
    private final ImmutableList<VertexFormatElement> elements;

    public VertexFormat(ImmutableList<VertexFormatElement> elements) {
        this.elements = elements;
    }

    public ImmutableList<VertexFormatElement> m_86023_() {
        return this.elements;
    }

    public enum Mode {
        LINES, LINE_STRIP, DEBUG_LINES, DEBUG_LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS
    }
}
