/*
 * show stores the card's texts and resets both timestamps; the first render after that starts the
 * clock. render then draws the title, rule and theme line until SHOW_MS plus FADE_OUT_MS have
 * passed. At that point the title is cleared, which stops further drawing, and the end time is
 * recorded for objectivesLandingScale, which settles over a short window and then clears it again.
 * All state is static, so only one card runs at a time and a new show replaces the current one.
 */
package selnenor.vault.client.render.hud;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;

import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.util.ClientScheduler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The vault intro card: the objective as title with the rule ({@link VaultHudCard}), and the theme
 * line below the rule. It shows for four seconds and then fades out; once it has ended,
 * {@link #objectivesLandingScale} gives a short settle for whatever is drawn after it.
 */
@OnlyIn(Dist.CLIENT)
public final class VaultIntroHud {
    /** Delay before the theme line appears, measured from the card's first frame. */
    private static final int THEME_APPEAR_AT_MS = 500;
    /**
     * Length of the theme line's pop from THEME_POP_FROM of its size up to full size.
     */
    private static final int THEME_POP_MS = 300;
    private static final float THEME_POP_FROM = 0.7F;

    /** How long the card is shown before its fade-out starts. */
    private static final int SHOW_MS = 4_000;
    /**
     * Fade-out window after SHOW_MS; the card is gone at 4 400 ms.
     */
    private static final int FADE_OUT_MS = 400;

    /** The settle reported by {@link #objectivesLandingScale} after the card ends. */
    private static final int OBJECTIVES_LANDING_MS = 300;
    /**
     * Scale the landing settle starts from.
     */
    private static final float OBJECTIVES_LANDING_FROM = 0.85F;

    /** Sentinel for "no time recorded". */
    private static final double NOT_SHOWN_YET = -1.0;

    /** Non-null while there is a card to show; cleared when its run has played out. */
    private static String objectiveTitle;
    private static String themeText;
    private static int themeRgb;

    /**
     * Frame time of the card's first render; it stays NOT_SHOWN_YET until render stamps it.
     */
    private static double shownAtMillis = NOT_SHOWN_YET;
    /** When the card last ended, driving {@link #objectivesLandingScale}. */
    private static double endedAtMillis = NOT_SHOWN_YET;

    private VaultIntroHud() {
    }

    /** Arms the card with the given objective title and theme line; it starts on the next render. */
    public static void show(String objective, String theme, int rgb) {
        objectiveTitle = objective;
        themeText = theme;
        themeRgb = rgb;
        // Resetting both times makes the new card start its clock on its own first render and
        // cancels any landing settle still running.
        shownAtMillis = NOT_SHOWN_YET;
        endedAtMillis = NOT_SHOWN_YET;
    }

    /** Draws the card when one is showing, and returns whether it was drawn. */
    public static boolean render(PoseStack poseStack) {
        if (objectiveTitle == null) {
            return false;
        }
        double nowMillis = ClientScheduler.INSTANCE.getFrameMillis();
        // The clock starts on the first rendered frame, not at show, so a card armed while the HUD
        // is not being rendered still gets its full run.
        if (shownAtMillis == NOT_SHOWN_YET) {
            shownAtMillis = nowMillis;
        }
        float shownForMillis = (float) (nowMillis - shownAtMillis);
        // Example: once 4 400 ms have passed, the card clears itself and returns false on that
        // same frame, and the landing settle is timed from this frame.
        if (shownForMillis >= SHOW_MS + FADE_OUT_MS) {
            objectiveTitle = null;
            endedAtMillis = nowMillis;
            return false;
        }
        float fadeOut = 1.0F - VaultHudCard.progress(shownForMillis, SHOW_MS, FADE_OUT_MS);

        Font font = Minecraft.m_91087_().f_91062_;
        MultiBufferSource.BufferSource buffer = MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_());

        VaultHudCard.drawTitle(poseStack, font, buffer, objectiveTitle, shownForMillis, fadeOut);
        buffer.m_109911_();
        VaultHudCard.drawRule(poseStack, shownForMillis, fadeOut);

        drawTheme(poseStack, font, buffer, shownForMillis, fadeOut);
        buffer.m_109911_();
        return true;
    }

    /**
     * A small overshooting settle from {@link #OBJECTIVES_LANDING_FROM} to {@code 1.0F} right after
     * the card has ended; {@code 1.0F} outside that window.
     */
    public static float objectivesLandingScale() {
        if (endedAtMillis == NOT_SHOWN_YET) {
            return 1.0F;
        }
        float sinceEndMillis = (float) (ClientScheduler.INSTANCE.getFrameMillis() - endedAtMillis);
        if (sinceEndMillis >= OBJECTIVES_LANDING_MS) {
            // Clearing the end time makes later calls return 1 at once without reading the clock.
            endedAtMillis = NOT_SHOWN_YET;
            return 1.0F;
        }
        return Mth.m_14179_(
            Easing.EASE_OUT_BACK.calc(VaultHudCard.progress(sinceEndMillis, 0, OBJECTIVES_LANDING_MS)),
            OBJECTIVES_LANDING_FROM, 1.0F);
    }

    /** The theme line below the rule, fading and popping in. */
    private static void drawTheme(PoseStack poseStack, Font font, MultiBufferSource buffer, float shownForMillis, float fadeOut) {
        // The theme line fades in from 500 ms and shares the card's fadeOut, so it leaves together
        // with the title.
        float alpha = VaultHudCard.lineAlpha(shownForMillis, THEME_APPEAR_AT_MS, fadeOut);
        if (alpha < VaultHudCard.INVISIBLE_ALPHA) {
            return;
        }
        // The pop also starts at THEME_APPEAR_AT_MS, so the line grows from 0.7 of its size as it
        // fades in.
        float pop = Mth.m_14179_(
            Easing.EASE_OUT_BACK.calc(VaultHudCard.progress(shownForMillis, THEME_APPEAR_AT_MS, THEME_POP_MS)),
            THEME_POP_FROM, 1.0F);
        HudCenteredText.draw(poseStack, font, buffer, VaultHudCard.coloured(themeText, themeRgb),
            0.0F, VaultHudCard.LINE_CENTRE_Y, VaultHudCard.LINE_SCALE * pop, VaultHudCard.whiteWithAlpha(alpha));
    }
}
