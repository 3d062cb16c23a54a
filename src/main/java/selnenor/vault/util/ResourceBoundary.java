/*
 * Holds a texture region fixed at construction and read through getters. Nothing checks that the
 * coordinates are non-negative or fit inside the texture, so callers must pass pixel values that
 * do.
 */
package selnenor.vault.util;

import net.minecraft.resources.ResourceLocation;

/**
 * A region of a texture: the texture and the region's top-left corner and size in pixels.
 */
public class ResourceBoundary {

    private final ResourceLocation resource;
    private final int u;
    private final int v;
    private final int width;
    private final int height;

    public ResourceBoundary(ResourceLocation resource, int u, int v, int width, int height) {
        this.resource = resource;
        this.u = u;
        this.v = v;
        this.width = width;
        this.height = height;
    }

    public ResourceLocation getResource() {
        return this.resource;
    }

    public int getU() {
        return this.u;
    }

    public int getV() {
        return this.v;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }
}
