package selnenor.vault.client.render.buffer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import selnenor.vault.init.ModRenderTypes;

import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Wraps a buffer source and redirects every lightmapped pass to a grayscale
 * render type, keeping the pass's own texture where it can be read.
 */

public class GrayscaleBufferSource implements MultiBufferSource
{
    /** Vanilla passes that are always handed to the delegate unchanged. */
    private static final Set<RenderType> PASSTHROUGH_TYPES = Set.of(RenderType.m_110490_(), RenderType.m_110493_(), RenderType.m_110487_(), RenderType.m_110496_(), RenderType.m_110499_(), RenderType.m_110481_(), RenderType.m_110484_());

    /**
     * Passes are resolved anew on every call; nothing is cached here.
     */
    private final MultiBufferSource delegate;
    private final RenderType fallbackGrayscaleType;
    private final Function<ResourceLocation, RenderType> grayscaleTypeForTexture;

    /**
     * Uses the grayscale type of the given texture as fallback and resolves
     * each pass's own texture through {@link ModRenderTypes#entityGrayscale}.
     */
    public GrayscaleBufferSource(MultiBufferSource delegate, ResourceLocation grayscaleTexture)
    {
        // One factory serves both the fallback and each pass's own texture.
        this(delegate, ModRenderTypes.entityGrayscale(grayscaleTexture), ModRenderTypes::entityGrayscale);
    }

    /**
     * Grayscale-s every pass with its <b>own</b> texture, resolved through the
     * given factory, falling back to {@code fallbackGrayscaleType} for passes
     * whose texture cannot be read.
     */
    public GrayscaleBufferSource(MultiBufferSource delegate, RenderType fallbackGrayscaleType, Function<ResourceLocation, RenderType> grayscaleTypeForTexture)
    {
        this.delegate = delegate;
        this.fallbackGrayscaleType = fallbackGrayscaleType;
        this.grayscaleTypeForTexture = grayscaleTypeForTexture;
    }

    @Override
    public VertexConsumer m_6299_(RenderType renderType)
    {
        // Only lightmapped passes are redirected; the fallback type itself and the passthrough types are left as they are.
        if (renderType != this.fallbackGrayscaleType && !PASSTHROUGH_TYPES.contains(renderType) && hasLightmapElement(renderType.m_110508_()))
        {
            // A redirected pass is requested exactly once, so its grayscale type is never itself
            // checked again.
            return this.delegate.m_6299_(grayscaleTypeFor(renderType));
        }

        return this.delegate.m_6299_(renderType);
    }

    private RenderType grayscaleTypeFor(RenderType renderType)
    {
        // No readable texture, or a factory that maps it to null, both give the fallback type.
        return textureOf(renderType).map(this.grayscaleTypeForTexture).orElse(this.fallbackGrayscaleType);
    }

    /**
     * Reads the texture out of a {@link RenderType.CompositeRenderType}'s
     * texture state shard, if it has one.
     */
    private static Optional<ResourceLocation> textureOf(RenderType renderType)
    {
        // Any other kind of render type or texture shard, or a shard without a texture, yields
        // empty.
        return renderType instanceof RenderType.CompositeRenderType composite
            && composite.m_173265_().f_110576_ instanceof RenderStateShard.TextureStateShard shard
               ? shard.m_142706_()
               : Optional.empty();
    }

    /**
     * Whether the format carries a lightmap (UV index 2) element.
     */
    private static boolean hasLightmapElement(VertexFormat format)
    {
        // A type without a format is never redirected.
        if (format == null) { return false; }

        for (var element : format.m_86023_())
        {
            // UV elements at other indices do not count; only index 2 marks a lightmapped pass.
            if (element.m_86048_() == VertexFormatElement.Usage.UV && element.m_86049_() == 2) { return true; }
        }

        return false;
    }
}
