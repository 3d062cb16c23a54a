/*
 * Mixin accessor that returns the render buffers' sorted map of fixed buffer builders, keyed by
 * render type.
 */
package selnenor.vault.mixin;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.SortedMap;

import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderBuffers.class)
public interface AccessorRenderBuffers {
    @Accessor
    SortedMap<RenderType, BufferBuilder> getFixedBuffers();
}
