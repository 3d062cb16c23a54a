/*
 * Plays the client-side end-of-trial summary after a vessel fight: startEndSequence loads a
 * VesselReport and stamps the start time, onRenderOverlay draws a timed sequence each frame from
 * the elapsed milliseconds, and onClientTick advances the particle effects. All state is static,
 * and a null report means idle, so every handler returns early then. A death first holds a red
 * knockdown vignette for a beat, while a kill starts the summary at once. Leaving, by click or
 * automatically, sends one message to the server. A black dip is then held until a screen opens or
 * a timeout passes, after which finish clears the report.
 */
package selnenor.vault.client;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.ScreenDrawHelper;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.client.gui.overlay.VignetteOverlay;
import selnenor.vault.client.gui.screen.greed.GreedScreenEffects;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.core.vault.objective.VesselReport;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ServerboundLeaveGreedTrialMessage;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(Dist.CLIENT)
public class GreedTrialEndClient {
    /**
     * Measured from the summary start, like t in onRenderOverlay; at this point the trial is left
     * without a click.
     */
    public static final long STAMP_LEAVE_AT_MS = 5000;

    private static final long MILLIS_PER_TICK = 50;

    /**
     * Delay before the summary on a death; the red vignette fades in over the first 400 ms of it.
     */
    private static final long KNOCKDOWN_BEAT_MS = 1200;
    private static final long KNOCKDOWN_VIGNETTE_IN_MS = 400;
    private static final float KNOCKDOWN_VIGNETTE_ALPHA = 0.75f;
    private static final int KNOCKDOWN_RED = 0xCC0000;

    /**
     * The timeline values below are milliseconds after the summary starts; the *_AT_MS values are
     * start points and the other durations are fade or animation lengths fed to progress.
     */
    private static final long DIM_IN_MS = 350;
    private static final long TITLE_AT_MS = 120;
    private static final long TITLE_IN_MS = 300;
    private static final long GRADE_AT_MS = 420;
    private static final long GRADE_SLAM_MS = 220;
    private static final long SHAKE_MS = 180;
    private static final long RING_MS = 420;
    private static final long BADGE_LABEL_IN_MS = 200;
    private static final long TIME_AT_MS = 640;
    private static final long TIME_COUNT_MS = 700;
    private static final long TIME_LAND_MS = 260;
    private static final long RECORD_AT_MS = 1450;
    private static final long RECORD_IN_MS = 240;
    private static final long RECORD_BLINK_MS = 600;
    private static final int RECORD_BLINKS = 3;
    private static final long TIER_AT_MS = 1750;
    private static final long TIER_IN_MS = 260;
    private static final long LEAVE_HINT_AT_MS = 2200;
    private static final long LEAVE_HINT_IN_MS = 400;
    private static final long FADE_OUT_MS = 350;
    private static final long DIP_HOLD_MS = 260;

    /** Releases the dip even if no screen ever opens. */
    private static final long DIP_GIVE_UP_MS = 4000;

    private static final double HINT_PULSE_MS = 420.0;
    private static final float DIM_ALPHA = 0.55f;
    private static final int TITLE_Y = -72;
    private static final int GRADE_Y = -24;
    private static final float GRADE_SCALE = 4f;
    private static final float GRADE_SLAM_FROM = 2.4f;
    private static final float RING_FROM = 6f;
    private static final float RING_TO = 44f;
    private static final float SHAKE_PIXELS = 2f;
    private static final int BADGE_LABEL_GAP = 3;
    private static final int TIME_Y = 12;
    private static final int RECORD_Y = 32;
    private static final int RECORD_WAS_Y = 43;
    private static final int TIER_Y = 60;
    private static final int HINT_FROM_BOTTOM = 34;
    private static final int HINT_BAR_WIDTH = 60;

    private static final int BURST_PIXELS = 40;
    private static final float BURST_SPEED = 120f;
    private static final long BURST_LIFE_MS = 850;
    private static final float BURST_GRAVITY = 140f;
    private static final int SPARKLE_PIXELS = 16;
    private static final float SPARKLE_SPEED = 70f;
    private static final long SPARKLE_LIFE_MS = 1200;
    private static final float SPARKLE_GRAVITY = 30f;
    private static final float BURST_LIGHTEN = 0.45f;
    private static final float RECORD_POP_FROM = 1.6f;
    private static final float TIER_POP_FROM = 1.8f;

    private static final int PLATE_GOLD = 0xFFD84A;
    private static final int DEATH_RED = 0xFF5555;
    private static final int WHITE = 0xFFFFFF;
    private static final int GRAY = 0xAAAAAA;
    private static final int DARK_GRAY = 0x555555;
    private static final int WAS_GRAY = 0x8A8A8A;
    private static final int RECORD_YELLOW = 0xFFFF55;
    private static final int DIP_BLACK = 0x000000;

    /**
     * Null whenever no sequence is running; every event handler checks it first.
     */
    private static VesselReport report;
    private static long startedAtMillis;
    /**
     * -1 means not leaving; otherwise it holds the wall-clock time leave() was called, which
     * drawDip measures from.
     */
    private static long leavingSinceMillis = -1;
    /**
     * Replaced on each start so particles from an earlier sequence don't carry over.
     */
    private static GreedScreenEffects effects = new GreedScreenEffects();
    /**
     * Keeps the grade burst to one firing per sequence, since drawSlam runs every frame.
     */
    private static boolean burstFired;

    /**
     * Resets every piece of sequence state, so a new report restarts the timeline at zero even if
     * a sequence is already running.
     */
    public static void startEndSequence(CompoundTag reportTag) {
        report = VesselReport.read(reportTag);
        startedAtMillis = System.currentTimeMillis();
        leavingSinceMillis = -1;
        effects = new GreedScreenEffects();
        burstFired = false;
    }

    /**
     * Grades other than S, A and B all fall back to the same gray.
     */
    public static int gradeColor(String grade) {
        return switch (grade) {
            case "S" -> 0xF2C94C;
            case "A" -> 0xA3E635;
            case "B" -> 0xE3F7FF;
            default -> 0x9CA3AF;
        };
    }

    private static long elapsed() {
        return System.currentTimeMillis() - startedAtMillis;
    }

    private static boolean isLeaving() {
        return leavingSinceMillis >= 0;
    }

    /**
     * Only the first call stamps the time and sends the leave message, so the click path and the
     * auto-leave path can both call it freely.
     */
    private static void leave() {
        if (isLeaving()) {
            return;
        }
        leavingSinceMillis = System.currentTimeMillis();
        ModNetwork.sendToServer(new ServerboundLeaveGreedTrialMessage());
    }

    /**
     * Clearing the report returns every handler to idle; effects stays as it is until the next
     * start replaces it.
     */
    private static void finish() {
        report = null;
        leavingSinceMillis = -1;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase ticks, so effects advance once per client tick.
        if (event.phase != TickEvent.Phase.END || report == null) {
            return;
        }

        effects.tick();
    }

    @SubscribeEvent
    public static void onClickInput(InputEvent.ClickInputEvent event) {
        // Clicks pass through untouched when no sequence runs or a screen is open.
        if (report == null || Minecraft.m_91087_().f_91080_ != null) {
            return;
        }

        // Every world click is swallowed during the sequence, so the player cannot swing, attack
        // or use items behind the overlay.
        event.setSwingHand(false);
        event.setCanceled(true);

        // Clicking only leaves once the leave hint is due; for a death that is 1200 + 2200 = 3400
        // ms after the start.
        if (elapsed() >= stampDelayMillis() + LEAVE_HINT_AT_MS) {
            leave();
        }
    }

    /** A death waits out the knockdown beat before the summary starts; a kill shows it at once. */
    private static long stampDelayMillis() {
        return report.killed() ? 0 : KNOCKDOWN_BEAT_MS;
    }

    @SubscribeEvent
    public static void onRenderOverlay(RenderGameOverlayEvent.Post event) {
        // Drawing only on the Post event of the ALL element keeps this to one pass per frame,
        // after the vanilla HUD.
        if (report == null || event.getType() != RenderGameOverlayEvent.ElementType.ALL) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        PoseStack matrices = event.getMatrixStack();
        int width = mc.m_91268_().m_85445_();
        int height = mc.m_91268_().m_85446_();
        long stampDelay = stampDelayMillis();

        // Leave on our own once the summary has been up long enough.
        if (!isLeaving() && elapsed() >= stampDelay + STAMP_LEAVE_AT_MS) {
            leave();
        }

        // A death keeps the red vignette up for the whole sequence, including under the dip.
        if (!report.killed()) {
            float vignette = KNOCKDOWN_VIGNETTE_ALPHA
                    * progress(elapsed(), 0, KNOCKDOWN_VIGNETTE_IN_MS);
            VignetteOverlay.drawVignette(KNOCKDOWN_RED, vignette, width, height);
        }

        // Once leaving, only the dip is drawn; the summary, particles and hint stop at once.
        if (isLeaving()) {
            drawDip(matrices, width, height);
            return;
        }

        // For a death t runs 1200 ms behind elapsed(), so it is negative during the knockdown
        // beat.
        long t = elapsed() - stampDelay;
        if (t < 0) {
            // The lethal blow landed - let the hit read on the plain HUD alone.
            return;
        }

        // The backdrop dim climbs from 0 to DIM_ALPHA; drawDip starts from DIM_ALPHA, so the
        // handover doesn't jump.
        GuiComponent.m_93172_(matrices, 0, 0, width, height,
                argb(DIP_BLACK, DIM_ALPHA * progress(t, 0, DIM_IN_MS)));

        // Without a local player there is no row to look up, so only the dim is shown.
        if (mc.f_91074_ == null) {
            return;
        }

        int cx = width / 2;
        int cy = height / 2;
        // The shake and the badge label both start where the grade slam ends.
        long slamEnd = GRADE_AT_MS + GuiMotion.scaledMs(GRADE_SLAM_MS);

        float shakeFade = 1f - progress(t, slamEnd, SHAKE_MS);
        float shakeX = 0;

        if (t > slamEnd && shakeFade > 0f) {
            // The amplitude decays from 2 pixels to 0 over SHAKE_MS and is rounded, so the offset
            // is only ever a whole pixel from -2 to 2.
            shakeX = Math.round(Math.sin(t * 0.11) * SHAKE_PIXELS * shakeFade);
        }

        // The push/pop pair confines the shake to the title and body; the particles and the leave
        // hint are drawn after the pop and stay still.
        matrices.m_85836_();
        matrices.m_85837_(shakeX, 0, 0);

        // The row for this player may be absent, in which case the kill summary skips the record
        // and tier lines.
        Optional<VesselReport.Row> row = report.rowOf(mc.f_91074_.m_142081_());

        if (report.killed()) {
            drawKill(matrices, mc.f_91062_, row, cx, cy, t);
        } else {
            drawDeath(matrices, mc.f_91062_, cx, cy, t);
        }

        matrices.m_85849_();
        effects.drawPixels(matrices, event.getPartialTicks());
        drawLeaveHint(matrices, mc.f_91062_, cx, height - HINT_FROM_BOTTOM, t);
    }

    /**
     * The dip fades from DIM_ALPHA to fully opaque black over FADE_OUT_MS, counted from the
     * leave() call.
     */
    private static void drawDip(PoseStack matrices, int width, int height) {
        long dipElapsed = System.currentTimeMillis() - leavingSinceMillis;
        float dim = DIM_ALPHA + (1f - DIM_ALPHA) * GuiMotion.progress(dipElapsed, FADE_OUT_MS);

        GuiComponent.m_93172_(matrices, 0, 0, width, height, argb(DIP_BLACK, dim));

        // Release once a screen has opened and the dip has been held long enough.
        boolean leftTheArena = Minecraft.m_91087_().f_91080_ != null
                && dipElapsed >= DIP_HOLD_MS + FADE_OUT_MS;

        // Whichever comes first wins: with a screen open from 300 ms the release comes at 260 +
        // 350 = 610 ms, and without one it comes at 4000 ms.
        if (leftTheArena || dipElapsed >= DIP_GIVE_UP_MS) {
            finish();
        }
    }

    /**
     * Kill layout from top to bottom: title, slammed grade, party label, counting time, then the
     * record and tier lines if the player has a row.
     */
    private static void drawKill(PoseStack matrices, Font font, Optional<VesselReport.Row> row, int cx, int cy, long t) {
        drawTitle(matrices, font, "Vessel Slain", PLATE_GOLD, cx, cy + TITLE_Y, t);

        drawSlam(matrices, font, report.grade(), gradeColor(report.grade()), cx, cy + GRADE_Y, t);

        float labelProgress = progress(t, GRADE_AT_MS + GuiMotion.scaledMs(GRADE_SLAM_MS), BADGE_LABEL_IN_MS);

        // The 4 matches the half-height drawSlam uses to place its text, so at the settled scale
        // of 4 the label sits 3 px below the grade: cy - 24 + 16 + 3 = cy - 5.
        drawCentered(matrices, font, report.partyLabel(),
                cx, cy + GRADE_Y + Math.round(4 * GRADE_SCALE) + BADGE_LABEL_GAP,
                argb(GRAY, labelProgress), 1f);

        float countProgress = progress(t, TIME_AT_MS, TIME_COUNT_MS);
        if (countProgress > 0f) {
            // A brief overshoot on the landing, then it settles.
            float landProgress = progress(t, TIME_AT_MS + GuiMotion.scaledMs(TIME_COUNT_MS), TIME_LAND_MS);
            // One half-period of sin lifts the scale to 1.15 at landProgress 0.5 and brings it
            // back to 1, so the double-size time peaks at 2.3x.
            float scale = landProgress > 0f && landProgress < 1f
                    ? 1f + 0.15f * (float) Math.sin(landProgress * Math.PI)
                    : 1f;

            // The displayed ticks count up with the eased progress and reach report.ticks() when
            // it reaches 1.
            int shownTicks = Math.round(report.ticks() * Easing.EASE_OUT_CUBIC.calc(countProgress));
            drawCentered(matrices, font, UIHelper.formatTimeString(shownTicks), cx, cy + TIME_Y,
                    argb(WHITE, 1f), 2f * scale);
        }

        row.ifPresent(ledger -> {
            drawRecord(matrices, font, ledger, cx, cy, t);
            drawTier(matrices, font, ledger, cx, cy + TIER_Y, t);
        });
    }

    /**
     * Exactly one of three lines is drawn: FIRST CLEAR, NEW RECORD when there was no earlier
     * record or this run beats it, or otherwise the standing best.
     */
    private static void drawRecord(PoseStack matrices, Font font, VesselReport.Row row, int cx, int cy, long t) {
        float progress = progress(t, RECORD_AT_MS, RECORD_IN_MS);
        if (progress <= 0f) {
            return;
        }

        int y = cy + RECORD_Y;
        // The headline pops from 1.6x down to 1x as it fades in.
        float pop = lerp(RECORD_POP_FROM, 1f, Easing.EASE_OUT_BACK.calc(progress));

        if (row.isFirstClear()) {
            drawCentered(matrices, font, "FIRST CLEAR", cx, y, argb(PLATE_GOLD, progress), pop);
            return;
        }

        if (!row.hadRecordBefore() || row.beatsTimeRecord(report.ticks())) {
            // A new record blinks a few times before it holds.
            long blinkT = t - RECORD_AT_MS;
            // RECORD_BLINK_MS / (2 * RECORD_BLINKS) is 100 ms, so the text is lit for 0-99,
            // 200-299 and 400-499 ms, dark in between, and steady from 600 ms on.
            boolean lit = blinkT >= RECORD_BLINK_MS
                    || (blinkT / (RECORD_BLINK_MS / (2 * RECORD_BLINKS))) % 2 == 0;

            if (lit) {
                drawCentered(matrices, font, "NEW RECORD", cx, y, argb(RECORD_YELLOW, 1f), pop);
            }

            // The previous best is listed only when one existed.
            if (row.hadRecordBefore()) {
                drawCentered(matrices, font, "was " + UIHelper.formatTimeString(row.bestTicks()),
                        cx, cy + RECORD_WAS_Y, argb(WAS_GRAY, progress), 1f);
            }
        } else {
            drawCenteredParts(matrices, font, List.of(
                    new Part("Best ", GRAY),
                    new Part(UIHelper.formatTimeString(row.bestTicks()), WHITE)
            ), cx, y, progress);
        }
    }

    /**
     * A rematch shows the current tier inline; a first clear shows the old tier stepping up to the
     * new one, with the new number at double size.
     */
    private static void drawTier(PoseStack matrices, Font font, VesselReport.Row row, int cx, int y, long t) {
        float progress = progress(t, TIER_AT_MS, TIER_IN_MS);
        if (progress <= 0f) {
            return;
        }

        if (!row.isFirstClear()) {
            drawCenteredParts(matrices, font, List.of(
                    new Part("Rematch", GRAY),
                    new Part(" · ", DARK_GRAY),
                    new Part("Greed Tier " + report.tier(), PLATE_GOLD)
            ), cx, y, progress);
            return;
        }

        // The old tier shown is always newGreedTier - 1.
        String prefix = "Greed Tier " + (row.newGreedTier() - 1) + " → ";
        String tier = String.valueOf(row.newGreedTier());
        int prefixWidth = font.m_92895_(prefix);
        // The width is doubled because the number is drawn at scale 2.
        int tierWidth = font.m_92895_(tier) * 2;

        // This centres the prefix, a 4 px gap and the number together; with a 70 px prefix and a
        // 12 px number, startX = cx - 43.
        int startX = Math.round(cx - (prefixWidth + 4 + tierWidth) / 2f);
        font.m_92750_(matrices, prefix, startX, y, argb(GRAY, progress));

        float pop = lerp(TIER_POP_FROM, 1f, Easing.EASE_OUT_BACK.calc(progress));

        // y - 4 lifts the double-size number so it sits centred on the prefix line; its alpha is
        // already full at half progress.
        drawCentered(matrices, font, tier, startX + prefixWidth + 4 + tierWidth / 2, y - 4,
                argb(PLATE_GOLD, Mth.m_14036_(progress * 2f, 0f, 1f)), 2f * pop);
    }

    private static void drawDeath(PoseStack matrices, Font font, int cx, int cy, long t) {
        drawTitle(matrices, font, "The Hoard Takes It Back", DEATH_RED, cx, cy + TITLE_Y, t);

        // A phase colour of 0 counts as unset and falls back to white.
        int healthColor = report.phaseColor() == 0 ? WHITE : report.phaseColor();
        // The label never shows 0%: anything that rounds below 1, such as 0.4, reads as 1%.
        String healthLabel = Math.max(1, Math.round(report.healthLeftPercent())) + "%";

        drawSlam(matrices, font, healthLabel, healthColor, cx, cy + GRADE_Y, t);

        // All three lines share one fade and appear together at TIME_AT_MS.
        float lineProgress = progress(t, TIME_AT_MS, TITLE_IN_MS);
        if (lineProgress <= 0f) {
            return;
        }

        int y = cy + TIME_Y;

        // The rows keep fixed 14 px steps, so an empty phase name leaves its row blank rather than
        // moving the others up.
        if (!report.phaseName().isEmpty()) {
            drawCenteredParts(matrices, font, List.of(
                    new Part("left in ", GRAY),
                    new Part(report.phaseName(), healthColor)
            ), cx, y, lineProgress);
        }

        drawCenteredParts(matrices, font, List.of(
                new Part("Killed by ", GRAY),
                new Part(report.killedBy(), WHITE)
        ), cx, y + 14, lineProgress);

        // The survival time counts up over the longer TIME_COUNT_MS while its line fades in over
        // the shorter title fade.
        int shownTicks = Math.round(report.ticks() * Easing.EASE_OUT_CUBIC.calc(progress(t, TIME_AT_MS, TIME_COUNT_MS)));

        drawCenteredParts(matrices, font, List.of(
                new Part("You lasted ", GRAY),
                new Part(UIHelper.formatTimeString(shownTicks), WHITE)
        ), cx, y + 28, lineProgress);
    }

    private static void drawTitle(PoseStack matrices, Font font, String text, int rgb, int cx, int y, long t) {
        float progress = progress(t, TITLE_AT_MS, TITLE_IN_MS);
        if (progress <= 0f) {
            return;
        }

        // The title drops 6 px into place as it fades in.
        int rise = Math.round(lerp(-6f, 0f, Easing.EASE_OUT_CUBIC.calc(progress)));

        drawCentered(matrices, font, text, cx, y + rise, argb(rgb, progress), 2f);
    }

    /**
     * Both outcomes use this: the text shrinks from 2.4x toward GRADE_SCALE, and when the slam
     * lands it fires the particle burst once and expands a fading ring.
     */
    private static void drawSlam(PoseStack matrices, Font font, String text, int rgb, int cx, int cy, long t) {
        float slamProgress = progress(t, GRADE_AT_MS, GRADE_SLAM_MS);
        if (slamProgress <= 0f) {
            return;
        }

        float impactProgress = progress(t, GRADE_AT_MS + GuiMotion.scaledMs(GRADE_SLAM_MS), RING_MS);

        if (impactProgress > 0f && !burstFired) {
            burstFired = true;

            // lightTone is the base colour mixed toward white by BURST_LIGHTEN, giving the burst
            // three tones.
            int lightTone = ColorUtil.mixRgb(rgb, WHITE, BURST_LIGHTEN);

            effects.burst(cx, cy, BURST_PIXELS, new int[] {rgb, lightTone, WHITE},
                    BURST_SPEED, BURST_LIFE_MS, BURST_GRAVITY, false);
            // A smaller, slower and longer-lived sparkle set starts 6 px above the burst centre.
            effects.burst(cx, cy - 6, SPARKLE_PIXELS, new int[] {WHITE, lightTone},
                    SPARKLE_SPEED, SPARKLE_LIFE_MS, SPARKLE_GRAVITY, true);
        }

        if (impactProgress > 0f && impactProgress < 1f) {
            // The ring grows from 6 to 44 px radius while its alpha falls from 0.85 to 0, and it
            // is only drawn while the impact is in progress.
            float ringRadius = lerp(RING_FROM, RING_TO, Easing.EASE_OUT_CUBIC.calc(impactProgress));

            ScreenDrawHelper.drawRing(matrices, cx, cy, ringRadius,
                    argb(rgb, 0.85f * (1f - impactProgress)));
        }

        float slam = lerp(GRADE_SLAM_FROM, 1f, Easing.EASE_OUT_CUBIC.calc(slamProgress));
        // The scale runs from 4 * 2.4 = 9.6 down to 4.
        float scale = GRADE_SCALE * slam;

        // cy - 4 * scale keeps the text vertically centred on cy at any scale; the alpha is full
        // by about 56% of the slam, since 1 / 1.8 is about 0.56.
        drawCentered(matrices, font, text, cx, Math.round(cy - 4 * scale),
                argb(rgb, Mth.m_14036_(slamProgress * 1.8f, 0f, 1f)), scale);
    }

    /**
     * Under the hint, a 60 px bar shrinks to nothing over 2800 ms, so it empties at 2200 + 2800 =
     * 5000 ms, just as STAMP_LEAVE_AT_MS triggers the automatic leave.
     */
    private static void drawLeaveHint(PoseStack matrices, Font font, int cx, int y, long t) {
        float progress = progress(t, LEAVE_HINT_AT_MS, LEAVE_HINT_IN_MS);
        if (progress <= 0f) {
            return;
        }

        // The pulse follows the wall clock rather than t, scaling the hint's alpha by 0.7 plus 0.3
        // times the wave.
        float pulse = 0.7f + 0.3f * GuiMotion.wave(System.currentTimeMillis() / HINT_PULSE_MS);

        drawCentered(matrices, font, "Click to leave", cx, y, argb(GRAY, progress * pulse), 1f);

        float shrink = 1f - Mth.m_14036_((t - LEAVE_HINT_AT_MS) / (float) 2800, 0f, 1f);
        int barWidth = Math.round(HINT_BAR_WIDTH * shrink);

        // The bar spans cx - barWidth / 2 to that point plus barWidth, so an odd width still comes
        // out exactly barWidth wide.
        GuiComponent.m_93172_(matrices, cx - barWidth / 2, y + 12, cx - barWidth / 2 + barWidth, y + 13,
                argb(WHITE, 0.45f * progress));
    }

    /**
     * One coloured run of text for drawCenteredParts.
     */
    public record Part(String text, int rgb) {}

    /**
     * Lays the runs side by side, centred as a whole on cx; unlike drawCentered it has no scale
     * and still draws at the minimum alpha.
     */
    private static void drawCenteredParts(PoseStack matrices, Font font, List<Part> parts,
                                          int cx, int y, float progress) {
        int totalWidth = parts.stream().mapToInt(part -> font.m_92895_(part.text())).sum();
        float x = cx - totalWidth / 2f;

        for (Part part : parts) {
            font.m_92750_(matrices, part.text(), x, y, argb(part.rgb(), progress));
            x += font.m_92895_(part.text());
        }
    }

    /**
     * Progress of an animation that begins at start and lasts duration, both in the same
     * milliseconds as t.
     */
    private static float progress(long t, long start, long duration) {
        return GuiMotion.progress(t - start, duration);
    }

    private static float lerp(float from, float to, float eased) {
        return Mth.m_14179_(eased, from, to);
    }

    /**
     * Alpha is clamped to 0..1 and never drops below 4; for example 0.5 gives 128 (127.5 rounded)
     * and 0 gives 4, which drawCentered treats as invisible.
     */
    private static int argb(int rgb, float alpha) {
        int a = Math.max(4, Math.round(Mth.m_14036_(alpha, 0f, 1f) * 255));

        return (a << 24) | (rgb & 0xFFFFFF);
    }

    private static void drawCentered(PoseStack matrices, Font font, String text, int cx, int y, int argb, float scale) {
        // Skips text that has faded to the minimum alpha argb produces.
        if (((argb >>> 24) & 0xFF) <= 4) {
            return;
        }

        matrices.m_85836_();
        // Translating to the anchor before scaling makes the text scale around its top-centre; the
        // z of 100 lifts it above the dim.
        matrices.m_85837_(cx, y, 100);
        matrices.m_85841_(scale, scale, 1f);

        // Offsetting by half the unscaled width centres the text on cx at any scale.
        font.m_92750_(matrices, text, -font.m_92895_(text) / 2f, 0, argb);

        matrices.m_85849_();
    }
}
