// Stand-in for Minecraft 1.18.2: com.mojang.blaze3d.vertex.BufferUploader (only what the mod uses).
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void m_85761_(BufferBuilder builder) {
        if (builder.m_85732_()) {
            builder.m_85721_();
        }
    }
}
