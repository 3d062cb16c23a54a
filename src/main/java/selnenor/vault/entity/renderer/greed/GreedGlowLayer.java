package selnenor.vault.entity.renderer.greed;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.renderers.geo.GeoEntityRenderer;
import software.bernie.geckolib3.renderers.geo.layer.AbstractLayerGeo;

/**
 * Draws the entity's model a second time, full-bright, with a glow texture derived from the entity's current
 * texture. For a texture of {@code .../foo.png} the glow variant is {@code .../foo_glow.png}.
 *
 * <p>The glow colour is an RGB tint scaled by a per-entity strength; at or below {@link #MIN_VISIBLE_GLOW}
 * the layer draws nothing.
 */
public class GreedGlowLayer<T extends LivingEntity & IAnimatable> extends AbstractLayerGeo<T> {

    /**
     * Only a path ending in this exact, case-sensitive suffix is accepted. The suffix is cut off
     * before GLOW_TEXTURE_SUFFIX is appended.
     */
    private static final String TEXTURE_SUFFIX = ".png";
    private static final String GLOW_TEXTURE_SUFFIX = "_glow.png";

    /** Strength used by the fixed-texture constructor. */
    private static final float FULL_GLOW = 1.0F;

    /** At or below this strength the layer draws nothing. */
    private static final float MIN_VISIBLE_GLOW = 0.01F;

    /**
     * With a white tint, each of red, green and blue equals the strength.
     */
    private static final int WHITE = 0xFFFFFF;

    /** Glow render types, cached per base texture. */
    private final Map<ResourceLocation, RenderType> glowRenderTypes = new HashMap<>();

    /** Maps a base texture to the texture drawn by the glow pass. Defaults to {@code .png} →
     *  {@code _glow.png}; {@link #wholeModel} uses the identity. */
    private final Function<ResourceLocation, ResourceLocation> glowTextureOf;

    /**
     * Read once per frame for each entity. The double result is narrowed to float before the
     * threshold check.
     */
    private final ToDoubleFunction<T> glowStrength;
    /**
     * Packed as 0xRRGGBB. Bits above the low 24 are masked off in render.
     */
    private final ToIntFunction<T> glowRgb;

    /**
     * Fixed-texture variant with a white tint at full strength.
     *
     * @param texture the base texture; the glow pass draws its {@code _glow.png} variant
     */
    public GreedGlowLayer(GeoEntityRenderer<T> renderer, ResourceLocation model, ResourceLocation texture) {
        // Every entity shares this one texture. Its glow variant is worked out on first render, so
        // a texture that isn't .png throws then, not here.
        this(renderer, model, entity -> texture, entity -> FULL_GLOW);
    }

    /**
     * Variable-strength variant with a white tint, scaled by the per-frame strength read from
     * {@code glowStrength}.
     *
     * @param textureForEntity the base texture for each entity; the glow texture is its {@code _glow.png} variant
     */
    public GreedGlowLayer(
            GeoEntityRenderer<T> renderer,
            ResourceLocation model,
            Function<T, ResourceLocation> textureForEntity,
            ToDoubleFunction<T> glowStrength
    ) {
        // Defaults to a white tint and the .png to _glow.png mapping.
        this(renderer, model, textureForEntity, glowStrength, entity -> WHITE, GreedGlowLayer::toGlowTexture);
    }

    private GreedGlowLayer(
            GeoEntityRenderer<T> renderer,
            ResourceLocation model,
            Function<T, ResourceLocation> textureForEntity,
            ToDoubleFunction<T> glowStrength,
            ToIntFunction<T> glowRgb,
            Function<ResourceLocation, ResourceLocation> glowTextureOf
    ) {
        // The model is the same for every entity. The texture function is what render later reads
        // as funcGetCurrentTexture to key the cache.
        super(renderer, textureForEntity, entity -> model);
        this.glowStrength = glowStrength;
        this.glowRgb = glowRgb;
        this.glowTextureOf = glowTextureOf;
    }

    /**
     * Whole-model variant: the glow pass draws the given texture as-is, with the given strength and tint.
     *
     * @param texture the texture drawn by the glow pass, used unchanged
     */
    public static <T extends LivingEntity & IAnimatable> GreedGlowLayer<T> wholeModel(
            GeoEntityRenderer<T> renderer,
            ResourceLocation model,
            ResourceLocation texture,
            ToDoubleFunction<T> glowStrength,
            ToIntFunction<T> glowRgb
    ) {
        // Identity mapping, so the texture is drawn as given and doesn't have to end in .png.
        return new GreedGlowLayer<>(renderer, model, entity -> texture, glowStrength, glowRgb, Function.identity());
    }

    /**
     * Maps a base texture to its glow variant: {@code .../foo.png} → {@code .../foo_glow.png}. Throws if
     * the path isn't a {@code .png}.
     */
    private static ResourceLocation toGlowTexture(ResourceLocation texture) {
        // Runs only when a base texture first misses glowRenderTypes, so each texture is mapped
        // and checked once. The namespace is kept unchanged.
        String path = texture.m_135815_();
        if (!path.endsWith(TEXTURE_SUFFIX)) {
            throw new IllegalArgumentException("Greed glow layer needs a .png texture, got " + texture);
        }
        return ResourceLocation.fromNamespaceAndPath(
                texture.m_135827_(),
                path.substring(0, path.length() - TEXTURE_SUFFIX.length()) + GLOW_TEXTURE_SUFFIX
        );
    }

    @Override
    public void render(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            T entity,
            float limbSwing,
            float limbSwingAmount,
            float partialTicks,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        // An entity for which m_20145_ is true gets no glow, and its strength is never read.
        if (entity.m_20145_()) return;

        float strength = (float) this.glowStrength.applyAsDouble(entity);
        // The check is strict. A strength of 0.01 draws nothing, while 0.011 draws.
        if (strength <= MIN_VISIBLE_GLOW) return;

        // Redraw the entity's own model with the glow texture, full-bright and tinted by strength * rgb.
        RenderType glowRenderType = glowRenderTypes.computeIfAbsent(
                this.funcGetCurrentTexture.apply(entity),
                base -> RenderType.m_110488_(this.glowTextureOf.apply(base))
        );

        int rgb = this.glowRgb.applyAsInt(entity);
        // Each channel is scaled to 0..1, then by strength. For example, rgb 0xFF8000 at strength
        // 0.5 gives red 0.5, green 0.5 * 128 / 255 ≈ 0.251 and blue 0.
        float red = strength * ((rgb >> 16) & 0xFF) / 255.0F;
        float green = strength * ((rgb >> 8) & 0xFF) / 255.0F;
        float blue = strength * (rgb & 0xFF) / 255.0F;

        // Must stay paired with the m_85849_ call after the draw.
        poseStack.m_85836_();
        // The light value is fixed rather than taken from packedLight, so the glow ignores world
        // light. Alpha is always 1.0.
        this.getRenderer().render(
                this.getEntityModel().getModel(this.funcGetCurrentModel.apply(entity)),
                entity,
                partialTicks,
                glowRenderType,
                poseStack,
                buffer,
                buffer.m_6299_(glowRenderType),
                15728880,
                OverlayTexture.f_118083_,
                red, green, blue,
                1.0F
        );
        poseStack.m_85849_();
    }
}
