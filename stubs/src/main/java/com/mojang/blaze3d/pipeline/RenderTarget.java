// Stand-in for Minecraft 1.18.2: com.mojang.blaze3d.pipeline.RenderTarget (only what the mod uses).
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    public RenderTarget(boolean useDepth) {
    }

}
