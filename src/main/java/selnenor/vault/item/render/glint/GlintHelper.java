/*
 * Supplies ready-made glint configurations and the rules for which items get one. Preset sprites
 * come from GlintTextureAtlas, and the factories wrap common timing and opacity choices.
 * deckCoreRim picks a rim glint by look name, and shouldHaveGlint decides for each stack.
 */
package selnenor.vault.item.render.glint;

import selnenor.vault.client.atlas.GlintTextureAtlas;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class GlintHelper {
    public static final ResourceLocation ETCHING_GLINT = GlintTextureAtlas.getGlintSprite("etching_overlay");
    /**
     * 13 frames of 2 ticks give 26 ticks of motion. The last frame then holds for 40 ticks, so the
     * pattern repeats every 66 ticks.
     */
    public static final GlintConfiguration ETCHING_ANIMATED = new GlintConfiguration(
            ETCHING_GLINT,
            GlintAnimationData.withPause(13, 2, 40),
            GlintBlendMode.SOFT_LIGHT,
            1.0f,
            false
    );

    public static final ResourceLocation CATALYST_GLINT = GlintTextureAtlas.getGlintSprite("catalyst_overlay");
    public static final GlintConfiguration CATALYST_ANIMATED = new GlintConfiguration(
            CATALYST_GLINT,
            GlintAnimationData.withPause(13, 2, 40),
            GlintBlendMode.SOFT_LIGHT,
            1.0f,
            false
    );

    public static GlintConfiguration createCustomAnimated(ResourceLocation texture, int frames, int duration,
                                                          GlintBlendMode blendMode, float opacity) {
        return new GlintConfiguration(
                texture,
                new GlintAnimationData(frames, duration),
                blendMode,
                opacity,
                false
        );
    }

    public static GlintConfiguration createCustomAnimatedWithPause(ResourceLocation texture, int frames,
                                                                   int duration, int pauseDuration, GlintBlendMode blendMode, float opacity) {
        return new GlintConfiguration(
                texture,
                GlintAnimationData.withPause(frames, duration, pauseDuration),
                blendMode,
                opacity,
                false
        );
    }

    /**
     * 20 frames at 2 ticks loop every 40 ticks with no hold, drawn at 0.8 opacity.
     */
    public static GlintConfiguration createPulsing(ResourceLocation texture, GlintBlendMode blendMode) {
        return new GlintConfiguration(
                texture,
                new GlintAnimationData(20, 2),
                blendMode,
                0.8f,
                false
        );
    }

    /**
     * Same 40-tick run as createPulsing, followed by pauseDuration ticks on the last frame; a
     * negative pause counts as 0.
     */
    public static GlintConfiguration createPulsingWithPause(ResourceLocation texture, int pauseDuration,
                                                            GlintBlendMode blendMode) {
        return new GlintConfiguration(
                texture,
                GlintAnimationData.withPause(20, 2, pauseDuration),
                blendMode,
                0.8f,
                false
        );
    }

    /**
     * Static fields initialise in text order. This sprite must stay above DECK_CORE_RIM, or that
     * configuration would be built with a null texture.
     */
    public static final ResourceLocation DECK_CORE_RIM_GLINT = GlintTextureAtlas.getGlintSprite("deck_core_rim");
    public static final GlintConfiguration DECK_CORE_RIM = createPulsing(DECK_CORE_RIM_GLINT, GlintBlendMode.SOFT_LIGHT);

    /**
     * The rim glint of a deck core look: the looks built on the legendary core model have one,
     * the others none.
     */
    public static java.util.Optional<GlintConfiguration> deckCoreRim(String look) {
        // look must not be null, since a switch on a null String throws NullPointerException. The
        // three matching looks share one DECK_CORE_RIM instance.
        return switch (look) {
            case "legendary", "greed", "greater_greed" -> java.util.Optional.of(DECK_CORE_RIM);
            default -> java.util.Optional.empty();
        };
    }

    public static boolean shouldHaveGlint(ItemStack stack) {
        // False whenever m_41619_ holds. Otherwise it is true when m_41793_ holds or the item from
        // m_41720_ implements IGlintProvider.
        return !stack.m_41619_() && (stack.m_41793_() || stack.m_41720_() instanceof IGlintProvider);
    }
}
