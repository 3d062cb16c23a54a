/*
 * Bundles what is needed to draw one glint: sprite texture, frame timing, blend mode, opacity and
 * whether it replaces the enchantment glint. The constructor normalises its input. It falls back
 * to a static single frame and to additive blending when those are null, and it clamps opacity.
 * The static factories only fill in common combinations of these arguments. At draw time
 * getTextureCoords asks the animation data for the frame at a game time and returns that frame's
 * slice of the sprite.
 */
package selnenor.vault.item.render.glint;

import net.minecraft.resources.ResourceLocation;

public class GlintConfiguration {
    private final ResourceLocation spriteTexture;
    private final GlintAnimationData animationData;
    private final GlintBlendMode blendMode;
    private final float opacity;
    private final boolean overrideEnchantmentGlint;

    public GlintConfiguration(
            ResourceLocation spriteTexture,
            GlintAnimationData animationData,
            GlintBlendMode blendMode,
            float opacity,
            boolean overrideEnchantmentGlint
    ) {
        this.spriteTexture = spriteTexture;
        this.animationData = animationData != null ? animationData : GlintAnimationData.STATIC;
        this.blendMode = blendMode != null ? blendMode : GlintBlendMode.ADDITIVE;
        // Clamped to 0..1, so 1.5 is stored as 1 and -0.2 as 0.
        this.opacity = Math.max(0, Math.min(1, opacity));
        this.overrideEnchantmentGlint = overrideEnchantmentGlint;
    }

    public static GlintConfiguration simple(ResourceLocation spriteTexture) {
        return new GlintConfiguration(
                spriteTexture,
                GlintAnimationData.STATIC,
                GlintBlendMode.ADDITIVE,
                1.0f,
                false
        );
    }

    public static GlintConfiguration animated(ResourceLocation spriteTexture, int frameCount, int frameDuration) {
        return animated(spriteTexture, frameCount, frameDuration, GlintBlendMode.ADDITIVE);
    }

    public static GlintConfiguration animated(ResourceLocation spriteTexture, int frameCount, int frameDuration, GlintBlendMode blendMode) {
        return new GlintConfiguration(
                spriteTexture,
                new GlintAnimationData(frameCount, frameDuration),
                blendMode,
                1.0f,
                false
        );
    }

    public static GlintConfiguration animatedWithPause(ResourceLocation spriteTexture, int frameCount, int frameDuration, int pauseDuration) {
        return new GlintConfiguration(
                spriteTexture,
                GlintAnimationData.withPause(frameCount, frameDuration, pauseDuration),
                GlintBlendMode.ADDITIVE,
                1.0f,
                false
        );
    }

    public static GlintConfiguration animatedWithPause(ResourceLocation spriteTexture, int frameCount, int frameDuration, int pauseDuration, GlintBlendMode blendMode) {
        return new GlintConfiguration(
                spriteTexture,
                GlintAnimationData.withPause(frameCount, frameDuration, pauseDuration),
                blendMode,
                1.0f,
                false
        );
    }

    public static GlintConfiguration withBlend(ResourceLocation spriteTexture, GlintBlendMode blendMode, float opacity) {
        return new GlintConfiguration(
                spriteTexture,
                GlintAnimationData.STATIC,
                blendMode,
                opacity,
                false
        );
    }

    /**
     * The only factory here that sets the override flag; every other one passes false.
     */
    public static GlintConfiguration overrideMCDefault(ResourceLocation spriteTexture, GlintBlendMode blendMode, float opacity) {
        return new GlintConfiguration(
                spriteTexture,
                GlintAnimationData.STATIC,
                blendMode,
                opacity,
                true
        );
    }

    public ResourceLocation getSpriteTexture() { return spriteTexture; }
    public GlintAnimationData getAnimationData() { return animationData; }
    public GlintBlendMode getBlendMode() { return blendMode; }
    public float getOpacity() { return opacity; }
    public boolean shouldOverrideEnchantmentGlint() { return overrideEnchantmentGlint; }

    /**
     * Delegates to the animation data, which returns 0 for a single-frame animation and the last
     * frame during a pause.
     */
    public int getCurrentFrame(long gameTime) {
        return animationData.getCurrentFrame(gameTime);
    }

    /**
     * Uses whole-frame coordinates even when the animation interpolates. Example with
     * animated(tex, 4, 5): game time 27 lands on tick 7 of a 20-tick cycle. That gives frame 7/5 =
     * 1, so v runs from 0.25 to 0.5 and u spans the full width.
     */
    public TextureCoords getTextureCoords(long gameTime) {
        int frame = getCurrentFrame(gameTime);
        return animationData.getFrameCoords(frame);
    }

    /**
     * u1,v1 and u2,v2 give the frame's bounds as fractions of the sprite; FULL covers all of it.
     */
    public record TextureCoords(float u1, float v1, float u2, float v2) {
        public static final TextureCoords FULL = new TextureCoords(0, 0, 1, 1);
    }
}
