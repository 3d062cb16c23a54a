// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.PostChain (only what the mod uses).
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class PostChain implements AutoCloseable {
    private final ResourceLocation location;

    public PostChain(ResourceLocation location) {
        this.location = location;
    }

    @Override
    public void close() {
    }
}
