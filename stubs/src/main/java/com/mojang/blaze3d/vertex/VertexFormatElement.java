// Stand-in for Minecraft 1.18.2: com.mojang.blaze3d.vertex.VertexFormatElement (only what the mod uses).
package com.mojang.blaze3d.vertex;

public class VertexFormatElement {
    private final int index;
    private final Usage usage;
    private final int count;

    /**
     * Lacks the component type that Minecraft's element also takes.
     */
    public VertexFormatElement(int index, Usage usage, int count) {
        this.index = index;
        this.usage = usage;
        this.count = count;
    }

    public Usage m_86048_() {
        return this.usage;
    }

    public int m_86049_() {
        return this.index;
    }

    public enum Usage {
        POSITION, NORMAL, COLOR, UV, PADDING, GENERIC
    }
}
