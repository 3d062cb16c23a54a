// Stand-in for Minecraft 1.18.2: net.minecraft.client.resources.model.Material (only what the mod uses).
package net.minecraft.client.resources.model;

import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.resources.ResourceLocation;

public class Material {
    private final ResourceLocation atlasLocation;
    private final ResourceLocation texture;

    public Material(ResourceLocation atlasLocation, ResourceLocation texture) {
        this.atlasLocation = atlasLocation;
        this.texture = texture;
    }

    public VertexConsumer m_119194_(MultiBufferSource buffer, Function<ResourceLocation, RenderType> renderTypeGetter) {
        // Returns the buffer unwrapped, where Minecraft wraps it so that UVs are remapped into the
        // sprite.
        return buffer.m_6299_(renderTypeGetter.apply(this.atlasLocation));
    }
}
