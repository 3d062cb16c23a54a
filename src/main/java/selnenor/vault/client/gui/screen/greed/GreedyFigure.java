package selnenor.vault.client.gui.screen.greed;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.entity.entity.GreedTraderEntity;
import selnenor.vault.init.ModEntities;

import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

/**
 * <h2>The Greed trader, drawn on the screen</h2>
 * A Greed trader entity drawn under the hood. Its head eases toward the cursor,
 * and the mood ({@link GreedHouseVoice.Mood}) tilts it when SMUG and leans it
 * and lets it sweat when SWEATING. Its bottom edge fades out in bands.
 */
final class GreedyFigure {

    /** How many translucent bands the fade below the clip is drawn in. */
    private static final int FADE_BANDS = 6;

    private final Random random = new Random();
    @Nullable private GreedTraderEntity figure;
    private float yaw;
    private float pitch;
    private float tilt;
    private float lean;

    /** Advances the figure's age once it exists. */
    void tick() {
        if (figure != null) {
            figure.f_19797_++;
        }
    }

    /** Created on first use, once a level is loaded. */
    @Nullable private GreedTraderEntity figure() {
        // Creation is retried on each call until f_91073_ is set, and stays null without it.
        if (figure == null && Minecraft.m_91087_().f_91073_ != null) {
            figure =
                    ModEntities.GREED_TRADER.m_20615_(Minecraft.m_91087_().f_91073_);
            if (figure != null) {
                figure.markScreenFigure();
            }
        }
        return figure;
    }

    /** Where the figure's head sits below the hood's top. */
    float headY(float hoodTopY) {
        return hoodTopY + 26.0F;
    }

    /**
     * Eases the look toward the cursor and the mood, then draws the figure: fully
     * opaque above the fade, then in bands of falling alpha across
     * {@code fadePixels} down to {@code clipBottomY}.
     *
     * @param fadePixels how far the fade reaches above the clip; 0 is a hard edge
     */
    void draw(PoseStack poseStack, float centreX, float hoodTopY, float clipBottomY, float fadePixels,
              float alpha, double mouseX, double mouseY, GreedHouseVoice.Mood mood, float deltaSeconds) {
        GreedTraderEntity entity = figure();
        if (entity == null) {
            return;
        }

        // Easing runs even at zero alpha, so the look keeps tracking while the figure is hidden.
        ease(centreX, hoodTopY, mouseX, mouseY, mood, deltaSeconds);
        if (alpha <= 0.0F) {
            return;
        }
        entity.setScreenLook(-yaw, -pitch + lean, tilt);

        // Feet sit 184.08 below the hood's top, and the head 26 below it.
        float feetY = hoodTopY + 184.07999F;
        float fadeTop = clipBottomY - fadePixels;

        // The opaque part runs from the top of the screen to the fade, or to the clip when there
        // is no fade.
        drawBand(poseStack, entity, centreX, feetY, 0.0F, fadePixels > 0.0F ? fadeTop : clipBottomY, alpha);
        for (int band = 0; band < FADE_BANDS && fadePixels > 0.0F; band++) {
            // The fade is cut into equal bands, each at the alpha of its middle. Six bands give
            // 11/12, 9/12, 7/12, 5/12, 3/12 and 1/12 of alpha.
            float bandTop = fadeTop + fadePixels * band / FADE_BANDS;
            float bandBottom = fadeTop + fadePixels * (band + 1) / FADE_BANDS;
            drawBand(poseStack, entity, centreX, feetY, bandTop, bandBottom,
                    alpha * (1.0F - (band + 0.5F) / FADE_BANDS));
        }
        // The entity is shared, so its alpha goes back to full after the bands.
        entity.setScreenAlpha(1.0F);
        RenderSystem.m_69421_(256, Minecraft.f_91002_); // clear the depth buffer the figure wrote
    }

    /**
     * One band of the figure, drawn at the given alpha inside a scissor from
     * {@code topY} to {@code bottomY}.
     */
    private void drawBand(
            PoseStack poseStack,
            GreedTraderEntity entity,
            float centreX,
            float feetY,
            float topY,
            float bottomY,
            float alpha) {
        if (bottomY <= topY) {
            return;
        }
        Window window = Minecraft.m_91087_().m_91268_();
        double guiScale = window.m_85449_();
        // The scissor works in window pixels, so GUI coordinates are scaled by the GUI scale and
        // the top is clamped at 0.
        int top = Math.max(0, (int) Math.round(topY * guiScale));
        int bottom = Math.max(top, (int) Math.round(bottomY * guiScale));
        if (bottom <= top) {
            return;
        }
        entity.setScreenAlpha(alpha);
        // The scissor's y counts from the window's bottom edge, hence window height minus bottom.
        RenderSystem.m_69488_(
                0, Math.max(0, window.m_85442_() - bottom), window.m_85441_()
                , bottom - top);
        poseStack.m_85836_();
        poseStack.m_85837_(centreX, feetY, 0.0); // the same origin for every band
        UIHelper.drawFacingEntity(entity, poseStack, 0, 0, 118.0F);
        poseStack.m_85849_();
        RenderSystem.m_69471_();
    }

    /** A per-frame roll: true on the rare frame that starts a bead of sweat. */
    boolean sweatsNow(GreedHouseVoice.Mood mood, float deltaSeconds) {
        // Chance per frame is 6 * deltaSeconds, so beads start about six times a second on
        // average. At 60 fps that is 0.1 per frame. Frames of 1/6 s or longer always start one.
        return mood == GreedHouseVoice.Mood.SWEATING
                && !GuiMotion.isOff()
                && random.nextFloat() < 6.0F * deltaSeconds;
    }

    /** Which side of the head a bead forms at. */
    float sweatSide() {
        // The two sides are not mirrored, -18 against 17.
        return random.nextBoolean() ? -18.0F : 17.0F;
    }

    private void ease(
            float centreX,
            float hoodTopY,
            double mouseX,
            double mouseY,
            GreedHouseVoice.Mood mood,
            float deltaSeconds) {
        // The look follows the cursor only partly, within clamped limits.
        float targetYaw = Mth.m_14036_((float) (mouseX - centreX) * 0.0035F, -0.55F, 0.55F);
        float targetPitch =
                Mth.m_14036_((float) (mouseY - headY(hoodTopY)) * 0.0025F, -0.3F, 0.3F);
        // One share drives all four values, so look, tilt and lean settle together.
        float share = GuiMotion.springShare(deltaSeconds, 6.0F);
        yaw += (targetYaw - yaw) * share;
        pitch += (targetPitch - pitch) * share;
        float tiltTarget = (mood == GreedHouseVoice.Mood.SMUG ? 0.16F : 0.0F);
        float leanTarget = (mood == GreedHouseVoice.Mood.SWEATING ? -0.08F : 0.0F);
        tilt += (tiltTarget - tilt) * share;
        lean += (leanTarget - lean) * share;
    }
}
