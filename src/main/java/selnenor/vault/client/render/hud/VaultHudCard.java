/*
 * Draws the pieces of a centred card from one elapsed time since the card appeared, so callers
 * keep only that clock and a fadeOut factor. Each piece turns the elapsed time into its own
 * progress with a start offset and a duration, and multiplies its alpha by fadeOut. A piece whose
 * alpha is below INVISIBLE_ALPHA, or a rule under one unit wide, is skipped. The helpers for
 * coloured text and white-with-alpha keep the lines drawn by the other HUDs consistent.
 */
package selnenor.vault.client.render.hud;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.ScreenDrawHelper;
import selnenor.vault.client.gui.helper.ShimmerText;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The centred title-and-rule card shared by {@link VaultIntroHud} and {@link VaultCompletedHud}.
 *
 * <p>The title fades in and pops up to size with an overshoot ({@link Easing#EASE_OUT_BACK}) under
 * a shimmering sweep; the rule grows out from its centre; further lines only fade in.
 */
@OnlyIn(Dist.CLIENT)
public final class VaultHudCard {
    /** Vertical centre of the line below the rule. */
    public static final float LINE_CENTRE_Y = 32.0F;

    /** Scale of the line below the rule. */
    public static final float LINE_SCALE = 0.8F;

    /** Alpha under which a line draws nothing. */
    public static final float INVISIBLE_ALPHA = 0.02F;

    /** Title base colour, the under-tone of {@link #drawTitle}'s sweep. */
    private static final int TITLE_BASE_RGB = 0xDDD01E;
    /** Title bright colour, the sweep's crest. */
    private static final int TITLE_BRIGHT_RGB = 0xFFF6B0;

    /** Rule colour, the same as the title's base tone. */
    private static final int RULE_RGB = 0xDDD01E;

    /**
     * Vertical centre of the title; with RULE_Y at 25 and LINE_CENTRE_Y at 32, the title, rule and
     * line stack downward.
     */
    private static final float TITLE_CENTRE_Y = 16.0F;
    /** Resting scale of the title. */
    private static final float TITLE_SCALE = 1.5F;

    /** Scale the title pops up from via {@link Easing#EASE_OUT_BACK}. */
    private static final float TITLE_POP_FROM = 0.6F;

    private static final float RULE_Y = 25.0F;
    /** Width of the fully grown rule. */
    private static final float RULE_WIDTH = 120F;
    /**
     * Peak alpha of the rule, which fadeOut scales further.
     */
    private static final float RULE_ALPHA = 0.6F;

    /** Length of the title's overshooting pop. */
    private static final int TITLE_POP_MS = 350;
    /**
     * The fade-in is shorter than the 350 ms pop, so the title is fully opaque while it is still
     * settling.
     */
    private static final int TITLE_FADE_IN_MS = 150;
    /** The rule starts growing shortly after the title. */
    private static final int RULE_GROW_AT_MS = 120;
    private static final int RULE_GROW_MS = 400;
    private static final int LINE_FADE_IN_MS = 200;

    private VaultHudCard() {
    }

    /**
     * Draws the title at the top of the card: a bouncing scale-up ({@link Easing#EASE_OUT_BACK}
     * from {@link #TITLE_POP_FROM}) with a shimmering sweep ({@link ShimmerText#shimmer}), fading in
     * over {@link #TITLE_FADE_IN_MS}.
     */
    public static void drawTitle(PoseStack poseStack, Font font, MultiBufferSource buffer, String title, float shownForMillis, float fadeOut) {
        // fadeOut multiplies in, so on a fading card the title's alpha never exceeds the fade-out
        // level.
        float alpha = progress(shownForMillis, 0, TITLE_FADE_IN_MS) * fadeOut;
        if (alpha < INVISIBLE_ALPHA) {
            return;
        }

        // The eased progress maps 0 to TITLE_POP_FROM and 1 to full size; the easing's overshoot
        // briefly takes the title past TITLE_SCALE.
        float pop = Mth.m_14179_(Easing.EASE_OUT_BACK.calc(progress(shownForMillis, 0, TITLE_POP_MS)), TITLE_POP_FROM, 1.0F);
        Component shimmeringTitle = ShimmerText.shimmer(title, TITLE_BASE_RGB, TITLE_BRIGHT_RGB);
        HudCenteredText.draw(poseStack, font, buffer, shimmeringTitle, 0.0F, TITLE_CENTRE_Y, TITLE_SCALE * pop, whiteWithAlpha(alpha));
    }

    /** Draws the card's faded rule growing out from its centre under the title. */
    public static void drawRule(PoseStack poseStack, float shownForMillis, float fadeOut) {
        // Progress is measured from RULE_GROW_AT_MS, 120 ms after the title starts.
        float grow = Easing.EASE_OUT_CUBIC.calc(progress(shownForMillis, RULE_GROW_AT_MS, RULE_GROW_MS));
        float width = RULE_WIDTH * grow;
        // Skips a rule too narrow to see or fully faded out.
        if (width < 1.0F || fadeOut < INVISIBLE_ALPHA) {
            return;
        }
        // Starting at -width / 2 keeps the rule centred on x = 0 as it grows.
        ScreenDrawHelper.fadedRule(poseStack.m_85850_().m_85861_(), -width / 2.0F, RULE_Y, width, RULE_RGB, RULE_ALPHA * fadeOut);
    }

    /** Alpha of a line fading in from {@code appearAtMillis}. */
    public static float lineAlpha(float shownForMillis, int appearAtMillis, float fadeOut) {
        return progress(shownForMillis, appearAtMillis, LINE_FADE_IN_MS) * fadeOut;
    }

    /**
     * Progress of {@code elapsedMillis} through an animation of {@code durationMillis} starting at
     * {@code startMillis}; a thin wrapper over {@link GuiMotion#progress}.
     */
    public static float progress(float elapsedMillis, int startMillis, int durationMillis) {
        // Subtracting the start shifts each piece's timeline, so one shared clock drives staggered
        // animations.
        return GuiMotion.progress(elapsedMillis - startMillis, durationMillis);
    }

    public static int whiteWithAlpha(float alpha) {
        // Example: alpha 0.5 becomes round(127.5) = 128, giving 0x80FFFFFF; alpha is bounded to
        // 0..1 first, so the shifted value stays within the top byte.
        float ca = Mth.m_14036_(alpha, 0.0F, 1.0F);
        return (Math.round(ca * 0xFF) << 24) | 0xFFFFFF;
    }

    public static MutableComponent coloured(String text, int rgb) {
        return new TextComponent(text).m_130948_(Style.f_131099_.m_178520_(rgb));
    }
}
