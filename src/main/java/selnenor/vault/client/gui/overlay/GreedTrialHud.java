/*
 * Shows the current greed trial under the Greed HUD, driven by GreedTrialMessage updates.
 * onMessage keeps the latest message in shown and records when it arrived, when this trial began
 * and when its wave last advanced; renderBelowGreedHud reads these each frame. Raid trials draw a
 * label, a countdown bar with a time readout extrapolated from the receipt time, and a row of wave
 * pips. Boss trials hand the boss entity's health to FuryBar and take no vertical space. An ENDED
 * state, or three seconds without an update, hides everything.
 */
package selnenor.vault.client.gui.overlay;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.client.render.boss.rune.FuryBar;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.network.message.GreedTrialMessage;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client HUD for greed trials, drawn under the Greed HUD.
 *
 * <p>Raid layout:
 * <ul>
 *   <li>the trial title as label;</li>
 *   <li>a countdown line showing the share of the trial time left, with the time left to its right;</li>
 *   <li>a wave-pip rail: one 10x2 segment per wave, cleared waves filled, the current one pulsing.</li>
 * </ul>
 * Boss trials show the boss health on the Fury bar instead.
 */
@OnlyIn(Dist.CLIENT)
public final class GreedTrialHud {

    /** No update for this long hides the block. */
    private static final long STALE_AFTER_MS = 3_000L;
    /**
     * Alpha ramp for the raid block, counted from startedAtMs.
     */
    private static final long FADE_IN_MS = 300L;
    /** Flash of the just-cleared pip after a wave change. */
    private static final long WAVE_FLASH_MS = 500L;
    /**
     * Pulse period for the time color once ten seconds or less remain.
     */
    private static final long LOW_TIME_PULSE_MS = 700L;
    private static final long MS_PER_TICK = 50L;
    /**
     * 200 ticks at 50 ms each is 10 s.
     */
    private static final long LOW_TIME_TICKS = 200L;

    private static final float TIME_SCALE = 0.5F;
    private static final float TIME_GAP_RIGHT_OF_LINE = 4F;
    /**
     * Pip geometry in pixels; a row of n pips is n × 10 + (n − 1) × 3 wide.
     */
    private static final int PIP_WIDTH = 10;
    private static final int PIP_HEIGHT = 2;
    private static final int PIP_GAP = 3;
    /** Backing track alpha, about half opacity. */
    private static final int PIP_BACK_ALPHA = 128;
    private static final int PIP_FILL_ALPHA = 230;
    /**
     * Lower end of the current pip's alpha pulse; PIP_FILL_ALPHA is the upper end.
     */
    private static final int PIP_CURRENT_MIN_ALPHA = 110;

    private static final int LABEL_RGB = 0xE0B872;
    private static final int TIME_RGB = 0xFFD34E;
    private static final int TIME_LOW_RGB = 0xD25A4A;
    private static final int TIME_LOW_BRIGHT_RGB = 0xFF9A7A;
    private static final int TIME_TEXT_RGB = 0xE8D9A8;
    private static final int PIP_CLEARED_RGB = 0xFFD34E;
    private static final int PIP_CURRENT_RGB = 0xFFF3D6;
    private static final int PIP_FLASH_RGB = 0xFFFFFF;

    @Nullable
    private static GreedTrialMessage shown;
    private static long receivedAtMs;
    /**
     * Reset whenever the state or title differs from the shown message, which restarts the
     * fade-in.
     */
    private static long startedAtMs;
    /**
     * Set when a message for the same trial raises the wave number.
     */
    private static long waveChangedAtMs;

    private GreedTrialHud() {
    }

    public static void onMessage(GreedTrialMessage message) {
        long now = System.currentTimeMillis();

        // ENDED clears at once; any other message replaces shown.
        if (message.state() == GreedTrialMessage.State.ENDED) {
            shown = null;
            return;
        }

        // A trial counts as the same while both state and title match; no other field is compared.
        boolean sameTrial = shown != null && shown.state() == message.state()
                && shown.title().equals(message.title());

        if (!sameTrial) {
            startedAtMs = now;
        } else if (message.wave() > shown.wave()) {
            waveChangedAtMs = now;
        }

        shown = message;
        receivedAtMs = now;
    }

    /**
     * Draws the trial status block under the Greed HUD and returns the y below it.
     */
    public static float renderBelowGreedHud(PoseStack poseStack, Font font, float topY) {
        if (shown == null) {
            return topY;
        }

        long now = System.currentTimeMillis();

        // Stale data is dropped here, during rendering, rather than by a timer.
        if (now - receivedAtMs > STALE_AFTER_MS) {
            shown = null;
            return topY;
        }

        return switch (shown.state()) {
            case RAID -> drawRaid(poseStack, font, topY, now);
            case BOSS -> drawBossHealth(poseStack, topY);
            case ENDED -> topY;
        };
    }

    private static float drawRaid(PoseStack poseStack, Font font, float topY, long now) {
        float alpha = GuiMotion.progress(now - startedAtMs, FADE_IN_MS);
        // Extrapolates from the last message at 50 ms per tick and floors the result at 0, e.g.
        // 600 ticks reported 1000 ms ago gives 580.
        long ticksLeft = Math.max(0L, shown.ticksLeft() - (now - receivedAtMs) / MS_PER_TICK);
        boolean lowTime = ticksLeft <= LOW_TIME_TICKS;
        // In low time the color pulses between the bright and dark red tones.
        int timeRgb = lowTime
                ? ColorUtil.blendColors(TIME_LOW_BRIGHT_RGB, TIME_LOW_RGB, GuiMotion.pulse(now, LOW_TIME_PULSE_MS))
                : TIME_RGB;

        GreedHudStatusBlock.drawLabel(poseStack, font, shown.title(), LABEL_RGB, topY, alpha);
        // The line shows the share of the trial time left.
        int lineTop = GreedHudStatusBlock.drawLine(poseStack, topY, (float) ticksLeft / Math.max(1, shown.totalTicks()),
                timeRgb, alpha);
        // The time text takes the pulsing color only in low time.
        drawTimeLeft(poseStack, font, lineTop, ticksLeft, lowTime ? timeRgb : TIME_TEXT_RGB, alpha);
        drawWavePips(poseStack, Math.round(topY + 15F) - 1, now, alpha);

        // Label, countdown line and pip row take 19 px in total.
        return topY + 19F;
    }

    /** Time left in the shared {@code UIHelper.formatShortTimeString} format, right of the line. */
    private static void drawTimeLeft(PoseStack poseStack, Font font, int lineTop, long ticksLeft, int rgb,
                                     float alpha) {
        TextComponent time = new TextComponent(UIHelper.formatShortTimeString(ticksLeft));
        time.m_6270_(time.m_7383_().m_178520_(rgb));

        // The text's left edge sits TIME_GAP_RIGHT_OF_LINE past the line's right end.
        float lineRightX = 50F;
        // The text is drawn centred, so its centre sits half its scaled width past the gap.
        float centerX = lineRightX + TIME_GAP_RIGHT_OF_LINE + (font.m_92852_(time) * TIME_SCALE) / 2F;
        GreedBannerOverlay.drawCenteredWithShadow(poseStack, font, time, centerX, lineTop + 1.5F, TIME_SCALE, alpha);
    }

    private static void drawWavePips(PoseStack poseStack, int pipTop, long now, float alpha) {
        // At least one pip is drawn and the current wave is clamped to 1..waves, so odd counts
        // still give a valid row.
        int waves = Math.max(1, shown.waves());
        int currentWave = Mth.m_14045_(shown.wave(), 1, waves);
        // Centres the row on x = 0: five pips are 62 px wide and start at -31.
        int rowLeft = -(waves * PIP_WIDTH + (waves - 1) * PIP_GAP) / 2;
        // 1.0 -> 0.0 over the flash: the most recently cleared pip starts white, easing to the cleared color.
        float flash = 1F - GuiMotion.progress(now - waveChangedAtMs, WAVE_FLASH_MS);
        float currentPulse = GuiMotion.pulse(now, 1_400L);

        // Every pip gets the backing track. Cleared pips and the current one are filled over it;
        // later waves keep only the track.
        for (int wave = 1; wave <= waves; wave++) {
            int pipLeft = rowLeft + (wave - 1) * (PIP_WIDTH + PIP_GAP);
            GuiComponent.m_93172_(poseStack, pipLeft, pipTop, pipLeft + PIP_WIDTH, pipTop + PIP_HEIGHT,
                    Math.round(PIP_BACK_ALPHA * alpha) << 24);
            int rgb;
            int pipAlpha;

            if (wave < currentWave) {
                // Only the pip cleared most recently flashes.
                rgb = wave == currentWave - 1 ? ColorUtil.blendColors(PIP_FLASH_RGB, PIP_CLEARED_RGB, flash)
                        : PIP_CLEARED_RGB;
                pipAlpha = Math.round(PIP_FILL_ALPHA * alpha);
            } else if (wave == currentWave) {
                rgb = PIP_CURRENT_RGB;
                // The current pip's alpha pulses between 110 and 230, scaled by the block fade.
                pipAlpha = Math.round(Mth.m_14179_(currentPulse, PIP_CURRENT_MIN_ALPHA, PIP_FILL_ALPHA) * alpha);
            } else {
                continue;
            }

            GuiComponent.m_93172_(poseStack, pipLeft, pipTop, pipLeft + PIP_WIDTH, pipTop + PIP_HEIGHT,
                    pipAlpha << 24 | rgb);
        }
    }

    /**
     * Boss trials show the boss's real health on the Fury bar, titled with the trial title; the block
     * itself takes no space under the Greed HUD.
     */
    private static float drawBossHealth(PoseStack poseStack, float topY) {
        // Draws nothing unless a level exists and the id resolves to a living entity, e.g. before
        // the boss has loaded.
        if (Minecraft.m_91087_().f_91073_ == null
                || !(Minecraft.m_91087_().f_91073_.m_6815_(shown.bossEntityId()) instanceof LivingEntity boss)) {
            return topY;
        }

        FuryBar.drawHealthHud(poseStack, boss.m_21223_(), boss.m_21233_(), new TextComponent(shown.title()), 0);
        return topY;
    }
}
