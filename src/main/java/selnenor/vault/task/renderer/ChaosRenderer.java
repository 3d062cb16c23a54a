/*
 * Draws the chaos-task HUD: a framed bar split into one chunk per required completion, a timer
 * strip beneath it, tinted gems, a completed/required counter and a line naming the current task
 * with its icon and progress. Each frame, render first turns the task into a TaskLine snapshot.
 * observe then compares that snapshot with the previous frame's, kept in the shared Moments
 * object, and stamps frame-time moments for completions, timeouts, progress gains, reveals and new
 * tasks. The draw methods turn those timestamps into short animations through progressOf, so
 * observe must run before any drawing. drawPreviewBar reuses the same layout from fixed inputs and
 * reads no Moments state.
 */
package selnenor.vault.task.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.button.GlintSweep;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.util.ClientScheduler;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.time.TickClock;
import selnenor.vault.task.ChaosTask;
import selnenor.vault.task.ChaosTaskCategory;
import selnenor.vault.task.Task;
import selnenor.vault.task.renderer.context.TaskRendererContext;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class ChaosRenderer {

    /**
     * Entry point for a static bar with no live task: finished colours fill whole chunks, gemRgb
     * tints the gems and timerShare sets the timer fill.
     */
    @OnlyIn(Dist.CLIENT)
    public static void drawPreviewBar(PoseStack matrices, List<Integer> finishedTaskColours, int taskCount, int gemRgb, float timerShare) {
        Hud.drawPreviewBar(matrices, finishedTaskColours, taskCount, gemRgb, timerShare);
    }

    public static class Root extends TaskRenderer<ChaosTask, TaskRendererContext> {

        /**
         * Stores an id in the context, or null while mc.f_91074_ is null, then hands the pose
         * stack to Hud for all drawing.
         */
        @Override
        @OnlyIn(Dist.CLIENT)
        public void onRender(ChaosTask task, TaskRendererContext context) {
            Minecraft mc = Minecraft.m_91087_();
            context.setUuid(mc.f_91074_ == null ? null : mc.f_91074_.m_142081_());
            Hud.render(task, context.getMatrices());
        }
    }

    /**
     * Every helper here shares the static MOMENTS state, which persists from one frame to the
     * next.
     */
    @OnlyIn(Dist.CLIENT)
    private static final class Hud {

        /**
         * Blits pass 200x50 as the texture size, so every u and v below is a pixel coordinate in
         * this sheet.
         */
        private static final ResourceLocation SHEET = VaultMod.id("textures/gui/chaos/hud.png");
        private static final int SHEET_WIDTH = 200;
        private static final int SHEET_HEIGHT = 50;
        private static final ResourceLocation GEMS = VaultMod.id("textures/gui/chaos/hud_gems.png");

        /**
         * Width of the colour blend centred on each chunk boundary; columns whose centres lie
         * within half of this of a boundary are mixed.
         */
        private static final float CHUNK_BLEND_PX = 5f;

        /**
         * Once everything is done, the glint sweep over the filled channel restarts at this
         * interval.
         */
        private static final long DONE_GLINT_EVERY_MS = 2400L;

        /**
         * The timer fill darkens from TIMER_RGB toward TIMER_RUNNING_OUT_RGB, and
         * TIMER_LOW_PULSE_RGB is the colour of the low-time overlay.
         */
        private static final int TIMER_RGB = 0x8A4FD0;
        private static final int TIMER_RUNNING_OUT_RGB = 0x3E1266;
        private static final int TIMER_LOW_PULSE_RGB = 0xC9A2FF;
        private static final int HIDDEN_TASK_RGB = 0xDDDDDD;

        private static final int FRAME_U = 0;
        private static final int FRAME_V = 0;
        private static final int FRAME_WIDTH = 200;
        private static final int FRAME_HEIGHT = 26;
        /**
         * Drawn at -80, the frame's channel, which begins 15 px into the sheet, lands at -65, the
         * same x as -CHANNEL_WIDTH / 2 where fills are drawn.
         */
        private static final int FRAME_DRAW_X = -80;

        private static final int CHANNEL_X = 15;
        private static final int CHANNEL_Y = 8;
        private static final int CHANNEL_WIDTH = 130;
        private static final int CHANNEL_HEIGHT = 10;
        /**
         * Fills read u = CHUNK_FILL_U plus the column offset, so the fill texture stays aligned
         * with the channel drawn in the frame.
         */
        private static final int CHUNK_FILL_U = 15;
        private static final int CHUNK_FILL_V = 28;

        /**
         * The 132-wide timer frame is drawn at -66, one pixel wider on each side than the 130-wide
         * fill at -65, and the fill sits one row below the frame's top.
         */
        private static final int TIMER_FRAME_U = 14;
        private static final int TIMER_FRAME_V = 40;
        private static final int TIMER_FRAME_WIDTH = 132;
        private static final int TIMER_FRAME_HEIGHT = 5;
        private static final int TIMER_FILL_U = 15;
        private static final int TIMER_FILL_V = 46;
        private static final int TIMER_FILL_WIDTH = 130;
        private static final int TIMER_FILL_HEIGHT = 3;
        private static final int TIMER_FILL_INSET_Y = 1;
        private static final int TIMER_BAR_Y = 27;

        private static final float BAR_TEXT_CENTRE_Y = 13f;
        private static final float LINE_CENTRE_Y = 37f;

        /**
         * Opacity of the partial current chunk; completed chunks are drawn fully opaque.
         */
        private static final float CURRENT_CHUNK_ALPHA = 0.5f;

        private static final int RUNNING_OUT_FROM_SECONDS = 60;
        private static final int LOW_TIME_PULSE_SECONDS = 30;

        /**
         * Animation lengths in ms of frame time, each compared against a timestamp held in
         * Moments.
         */
        private static final double SPIN_MS = 700;
        private static final double SPIN_STEP_MS = 55;
        private static final double REFILL_MS = 450;
        private static final double NAME_FADE_MS = 200;
        private static final double POP_MS = 450;
        private static final float POP_EXTRA_SCALE = 0.35f;
        private static final double COMPLETE_HOLD_MS = 900;

        /**
         * With these values, shockAlpha flashes 1500 / 250 = 6 times while the shake and flash
         * fade out.
         */
        private static final double SHOCK_MS = 1500;
        private static final double SHOCK_FLASH_PULSE_MS = 250;
        private static final double TIMEOUT_HOLD_MS = 1200;
        private static final float SHOCK_SHAKE_PX = 2f;
        private static final int SHOCK_FLASH_PEAK_ALPHA = 150;
        private static final int SHOCK_FLASH_RGB = 0xFF6B3D;

        private static final double REVEAL_MS = 300;
        private static final double LOW_PULSE_MS = 1000;
        private static final int LOW_PULSE_PEAK_ALPHA = 60;

        private static final float IN_BAR_TEXT_SCALE = 0.75f;
        private static final float LINE_TEXT_SCALE = 0.6f;
        private static final float LINE_ICON_SCALE = LINE_TEXT_SCALE;

        private static final float HUE_CYCLE_SECONDS = 8f;
        private static final float CHAOS_SATURATION = 0.7f;

        private static final int WHITE = 0xFFFFFF;
        private static final int RED = 0xFF5555;
        private static final int GREEN = 0x55FF55;

        private static final ResourceLocation CHECKMARK = VaultMod.id("textures/gui/bingo/checkmark.png");

        /**
         * Far-past timestamp: now < NEVER + any hold is false, and progressOf returns -1, so an
         * unset moment plays no animation.
         */
        private static final double NEVER = -1e12;

        /**
         * Not final, because observe replaces the whole object on a reset; readers fetch MOMENTS
         * after observe has run.
         */
        private static Moments MOMENTS = new Moments();

        /**
         * Per-frame snapshot of the current task; timerFraction is the share of the task's time
         * still left.
         */
        private record TaskLine(String name, ResourceLocation icon, int progress, int target, boolean hidden, float timerFraction) {
        }

        private static final class Moments {
            /**
             * -1 means nothing has been observed yet, which observe treats as the first frame.
             */
            private int lastCompleted = -1;
            private int lastTicks;
            private TaskLine lastLine;

            private double completeAt = NEVER;
            private double timeoutAt = NEVER;
            private double newTaskAt = NEVER;
            private double progressAt = NEVER;
            private double revealAt = NEVER;

            private double doneAt = NEVER;

            /**
             * Snapshot from the frame before a completion or timeout, shown during the hold
             * because the live line may already describe the next task.
             */
            private TaskLine heldLine;
            /**
             * Long.MIN_VALUE means no glint has started; drawChunks starts one as soon as the run
             * is done.
             */
            private long glintStartMs = Long.MIN_VALUE;

            /**
             * Filled only when observe builds fresh moments; drawSpinningIcon draws nothing while
             * it is empty.
             */
            private List<ResourceLocation> spinIcons = List.of();
        }

        /**
         * Order matters: ticks and the line are read first, then observe updates MOMENTS, and only
         * then do the draw calls read the updated moments.
         */
        private static void render(ChaosTask chaos, PoseStack poseStack) {
            double now = ClientScheduler.INSTANCE.getFrameMillis();
            int taskTicks = displayedTaskTicks(chaos);
            TaskLine line = currentLine(chaos, taskTicks);
            observe(chaos, line, now, taskTicks);

            // Read after observe, since observe may have swapped in a new Moments object.
            Moments moments = MOMENTS;
            double shock = progressOf(now, moments.timeoutAt, SHOCK_MS);
            // The shake is a sine with a period of about 70 ms (2π / 0.09) and an amplitude of 2
            // px shrinking to 0 as the shock ends; at shock 0.5 it is at most 1 px.
            int shakeX = shock >= 0
                    ? Math.round((float) Math.sin(now * 0.09) * SHOCK_SHAKE_PX * (float) (1.0 - shock))
                    : 0;
            // doneAt is pushed COMPLETE_HOLD_MS past the final completion, so the completion
            // animation plays before the done view takes over.
            boolean done = chaos.areAllCompleted() && now >= moments.doneAt;

            // Everything up to the matching call at the end is offset by shakeX, so the frame,
            // gems, bar and text all shake together.
            poseStack.m_85836_();
            poseStack.m_85837_(shakeX, 0, 0);

            blitSheet(poseStack, FRAME_DRAW_X, 0, FRAME_U, FRAME_V, FRAME_WIDTH, FRAME_HEIGHT, 1f, 1f, 1f, 1f);

            drawGems(poseStack, chaos, line, now, done);
            drawChunks(poseStack, chaos, line, now, shock, done);
            // Once done, the timer and task line are dropped and drawBarText shows the exit
            // message instead of the counter.
            if (!done) {
                drawTimerBar(poseStack, chaos, line, now, shock);
            }
            drawBarText(poseStack, chaos, now, done);
            if (!done) {
                drawTaskLine(poseStack, line, now);
            }

            poseStack.m_85849_();
        }

        /**
         * Uses the active vault's global clock when it has one, so the displayed ticks follow that
         * clock; otherwise falls back to the task's stored tick count.
         */
        private static int displayedTaskTicks(ChaosTask chaos) {
            Vault vault = ClientVaults.ACTIVE;
            if (vault == null || !vault.has(Vault.CLOCK)) {
                return chaos.getCurrentTaskTicks();
            }
            return chaos.getCurrentTaskTicksAt(vault.get(Vault.CLOCK).get(TickClock.GLOBAL_TIME));
        }

        /**
         * Returns null when there is no current task; a missing leaf or progress gives an empty
         * name, a null icon and 0/0.
         */
        private static TaskLine currentLine(ChaosTask chaos, int taskTicks) {
            Task task = chaos.getCurrentTask();
            if (task == null) {
                return null;
            }
            String name = ChaosTask.leafOf(task).map(l -> l.name).orElse("");
            ResourceLocation icon = ChaosTask.leafOf(task).map(l -> l.icon).orElse(null);
            int progress = ChaosTask.getProgressOf(task).map(p -> p.getProgress().getCurrent().intValue()).orElse(0);
            int target = ChaosTask.getProgressOf(task).map(p -> p.getProgress().getTarget().intValue()).orElse(0);
            int total = chaos.getCurrentTaskTotalTicks();
            // taskTicks counts elapsed ticks: with total 1200 and taskTicks 300 the fraction is
            // 900 / 1200 = 0.75, and it is clamped to 0 once time runs out.
            float fraction = total <= 0 ? 0f : Math.max(0f, (float) (total - taskTicks) / total);
            return new TaskLine(name, icon, progress, target, chaos.isCurrentTaskHidden(), fraction);
        }

        /**
         * Classifies what changed since the previous frame and stamps moments; at most one of
         * completion, timeout or progress/reveal is recorded per frame.
         */
        private static void observe(ChaosTask chaos, TaskLine line, double now, int ticks) {
            Moments moments = MOMENTS;
            int completed = chaos.getCompletedCount();
            // First frame or a restarted run: start over with fresh moments
            if (moments.lastCompleted < 0 || completed < moments.lastCompleted) {
                Moments fresh = new Moments();
                fresh.lastCompleted = completed;
                fresh.lastTicks = ticks;
                fresh.lastLine = line;
                fresh.spinIcons = chaos.getTaskIcons();
                // A run that is already complete when first seen gets doneAt = now and shows the
                // done view without a hold.
                fresh.doneAt = chaos.areAllCompleted() ? now : NEVER;
                MOMENTS = fresh;
                return;
            }
            // Completion is tested before the tick drop, so a frame where both happen counts only
            // as a completion.
            if (completed > moments.lastCompleted) {
                moments.completeAt = now;
                // The glint is timed with Util.m_137550_ rather than frame time, the same source
                // drawChunks compares it against.
                moments.glintStartMs = Util.m_137550_();
                moments.heldLine = moments.lastLine;
                if (chaos.areAllCompleted()) {
                    moments.doneAt = now + COMPLETE_HOLD_MS;
                } else {
                    // The new task's refill and spin start only after the completion hold has
                    // ended.
                    moments.newTaskAt = now + COMPLETE_HOLD_MS;
                }
            } else if (ticks < moments.lastTicks) {
                moments.timeoutAt = now;
                moments.heldLine = moments.lastLine;
                moments.newTaskAt = now + TIMEOUT_HOLD_MS;
            } else if (line != null && moments.lastLine != null) {
                if (line.progress > moments.lastLine.progress) {
                    moments.progressAt = now;
                }
                // A change from hidden to shown starts the flip animation in drawTaskLine.
                if (moments.lastLine.hidden && !line.hidden) {
                    moments.revealAt = now;
                }
            }
            // Always updated, so the next frame compares against this one.
            moments.lastCompleted = completed;
            moments.lastTicks = ticks;
            moments.lastLine = line;
        }

        private static void drawChunks(PoseStack poseStack, ChaosTask chaos, TaskLine line, double now, double shock, boolean done) {
            Moments moments = MOMENTS;
            // count is at least 1 so chunkStart never divides by zero, and completed is clamped so
            // extra completions cannot overflow the channel.
            int count = Math.max(1, chaos.getRequiredCompletions());
            int completed = Math.min(count, chaos.getCompletedCount());
            int channelX = -CHANNEL_WIDTH / 2;

            boolean inCompleteHold = now < moments.completeAt + COMPLETE_HOLD_MS;
            boolean inTimeoutHold = now < moments.timeoutAt + TIMEOUT_HOLD_MS;

            List<Integer> finishedColors = chaos.getCompletedTaskColors();
            int fallbackRgb = chaosColour(now);
            List<Integer> chunkColors = new ArrayList<>();
            // If fewer finished colours than completions are known, the extra chunks use the
            // current cycling hue.
            for (int index = 0; index < completed; index++) {
                chunkColors.add(index < finishedColors.size() ? finishedColors.get(index) : fallbackRgb);
            }

            int completedEnd = chunkStart(completed, count);
            int partialWidth = 0;
            // The partial chunk is shown only for a visible task with a target and outside both
            // holds, so a finished or timed-out task never shows a half chunk.
            if (completed < count && line != null && !line.hidden && line.target > 0 && !inCompleteHold && !inTimeoutHold) {
                int chunkWidth = chunkStart(completed + 1, count) - completedEnd;
                // With count 4 and one completed, the chunk spans 33 to 66, so 33 px wide; at
                // progress 2/3 the partial fill is round(22.0) = 22 px.
                partialWidth = Math.round(chunkWidth * Math.min(1f, (float) line.progress / line.target));
                if (partialWidth > 0) {
                    // The colour is appended only when something is drawn, so mergedColorAt never
                    // blends toward a chunk that is not visible.
                    chunkColors.add(ChaosTaskCategory.rgbOf(chaos.getCurrentTask()));
                }
            }

            drawMergedFill(poseStack, channelX, chunkColors, count, completedEnd, completedEnd + partialWidth);

            // The shock flash covers the whole current chunk, not just its partial fill.
            if (completed < count && shock >= 0) {
                int shockX = channelX + completedEnd;
                int shockW = chunkStart(completed + 1, count) - completedEnd;
                fill(poseStack, shockX, CHANNEL_Y, shockW, CHANNEL_HEIGHT, SHOCK_FLASH_RGB, shockAlpha(shock));
            }

            if (done && (moments.glintStartMs == Long.MIN_VALUE || Util.m_137550_() - moments.glintStartMs >= DONE_GLINT_EVERY_MS)) {
                moments.glintStartMs = Util.m_137550_();
            }
            if (completedEnd > 0) {
                // The sweep covers only the completed part of the channel.
                GlintSweep.draw(poseStack, channelX, CHANNEL_Y, 0, completedEnd, CHANNEL_HEIGHT, GlintSweep.progress(moments.glintStartMs), 1f, null);
            }
        }

        /**
         * The remainder pixels go to the first chunks: count 4 gives base 32 and 2 extra, so
         * starts are 0, 33, 66, 98 and 130; chunkStart(count) always equals CHANNEL_WIDTH.
         */
        private static int chunkStart(int chunkIndex, int count) {
            int baseWidth = CHANNEL_WIDTH / count;
            int wider = CHANNEL_WIDTH - baseWidth * count;
            return chunkIndex * baseWidth + Math.min(chunkIndex, wider);
        }

        /**
         * Groups adjacent columns of equal colour and opacity into runs and draws each run with
         * one blit; columns below solidEnd are opaque, the rest use CURRENT_CHUNK_ALPHA.
         */
        private static void drawMergedFill(PoseStack poseStack, int channelX, List<Integer> chunkColors, int count, int solidEnd, int fillEnd) {
            int runStart = 0;
            int runRgb = 0;
            boolean runSolid = true;
            // The loop runs one column past the fill; that column only flushes the last run, so
            // mergedColorAt is never asked about it.
            for (int column = 0; column <= fillEnd; column++) {
                boolean atEnd = column == fillEnd;
                int rgb = atEnd ? 0 : mergedColorAt(column, chunkColors, count);
                boolean solid = column < solidEnd;
                // A run ends when colour or opacity changes or the end is reached, and it is drawn
                // using the values of its own first column.
                if (column > runStart && (atEnd || rgb != runRgb || solid != runSolid)) {
                    float[] tint = rgb(runRgb);
                    blitSheet(poseStack, channelX + runStart, CHANNEL_Y, CHUNK_FILL_U + runStart, CHUNK_FILL_V, column - runStart, CHANNEL_HEIGHT,
                            tint[0], tint[1], tint[2], runSolid ? 1f : CURRENT_CHUNK_ALPHA);
                    runStart = column;
                }
                // After a flush runStart equals column, so the next run takes this column's colour
                // and opacity.
                if (column == runStart) {
                    runRgb = rgb;
                    runSolid = solid;
                }
            }
        }

        /**
         * Finds the chunk that owns the column, then mixes with a neighbour near a boundary. At
         * the boundary 33 with a 5 px blend, columns 31, 32, 33 and 34 get mixes of 0.2, 0.4, 0.6
         * and 0.8 toward the later chunk, while columns 30 and 35 keep their own colour.
         */
        private static int mergedColorAt(int column, List<Integer> chunkColors, int count) {
            float centre = column + 0.5f;
            int chunk = 0;
            // Stops at the last listed colour, so columns beyond the listed chunks reuse the last
            // colour.
            while (chunk + 1 < chunkColors.size() && chunkStart(chunk + 1, count) <= column) {
                chunk++;
            }
            int own = chunkColors.get(chunk);
            if (chunk + 1 < chunkColors.size()) {
                float toNext = chunkStart(chunk + 1, count) - centre;
                if (toNext < CHUNK_BLEND_PX / 2) {
                    float t = 0.5f - toNext / CHUNK_BLEND_PX;
                    return ColorUtil.mixRgb(own, chunkColors.get(chunk + 1), t);
                }
            }
            if (chunk > 0) {
                float fromStart = centre - chunkStart(chunk, count);
                if (fromStart < CHUNK_BLEND_PX / 2) {
                    float t = 0.5f + fromStart / CHUNK_BLEND_PX;
                    return ColorUtil.mixRgb(chunkColors.get(chunk - 1), own, t);
                }
            }
            return own;
        }

        /**
         * Same frame, gems and channel as render, but without shake, partial chunk, glint or text.
         */
        private static void drawPreviewBar(PoseStack poseStack, List<Integer> finishedTaskColours, int taskCount, int gemRgb, float timerShare) {
            int count = Math.max(1, taskCount);
            int completed = Math.min(count, finishedTaskColours.size());
            int completedEnd = chunkStart(completed, count);
            int channelX = -CHANNEL_WIDTH / 2;

            blitSheet(poseStack, FRAME_DRAW_X, 0, FRAME_U, FRAME_V, FRAME_WIDTH, FRAME_HEIGHT, 1f, 1f, 1f, 1f);
            drawGemsTinted(poseStack, gemRgb);

            if (completed > 0) {
                // Passing completedEnd as both limits draws every finished chunk opaque.
                drawMergedFill(poseStack, channelX, finishedTaskColours.subList(0, completed), count, completedEnd, completedEnd);
            }
            if (completed < count) {
                drawTimerFrame(poseStack);
                // The share is clamped to 0..1; a share of 0.5 fills round(65.0) = 65 of the 130
                // pixels.
                drawTimerFill(poseStack, Math.round(TIMER_FILL_WIDTH * Mth.m_14036_(timerShare, 0f, 1f)), TIMER_RGB);
            }
        }

        private static void drawGems(PoseStack poseStack, ChaosTask chaos, TaskLine line, double now, boolean done) {
            drawGemsTinted(poseStack, gemColour(chaos, line, now, done));
        }

        /**
         * The gem texture is drawn whole at the frame's position and size, tinted with the gem
         * colour at full opacity.
         */
        private static void drawGemsTinted(PoseStack poseStack, int gemRgb) {
            float[] tint = rgb(gemRgb);
            RenderSystem.m_69478_();
            RenderSystem.m_69453_();
            RenderSystem.m_157427_(GameRenderer::m_172817_);
            RenderSystem.m_157429_(tint[0], tint[1], tint[2], 1f);
            RenderSystem.m_157456_(0, GEMS);
            GuiComponent.m_93133_(poseStack, FRAME_DRAW_X, 0, 0f, 0f, FRAME_WIDTH, FRAME_HEIGHT, FRAME_WIDTH, FRAME_HEIGHT);
            // The shader colour is reset afterwards so later draws are not tinted.
            RenderSystem.m_157429_(1f, 1f, 1f, 1f);
        }

        /**
         * Priority: done shows the cycling hue, a completion hold shows the last finished colour,
         * no task or a hidden task shows light grey, and anything else uses the task's category
         * colour.
         */
        private static int gemColour(ChaosTask chaos, TaskLine line, double now, boolean done) {
            if (done) {
                return chaosColour(now);
            }
            List<Integer> finishedColors = chaos.getCompletedTaskColors();
            if (now < MOMENTS.completeAt + COMPLETE_HOLD_MS && !finishedColors.isEmpty()) {
                return finishedColors.get(finishedColors.size() - 1);
            }
            if (line == null || line.hidden) {
                return HIDDEN_TASK_RGB;
            }
            return ChaosTaskCategory.rgbOf(chaos.getCurrentTask());
        }

        /**
         * During a completion hold the fill freezes at the held line's share, during a timeout
         * hold it is empty, and otherwise it follows the live share.
         */
        private static void drawTimerBar(PoseStack poseStack, ChaosTask chaos, TaskLine line, double now, double shock) {
            Moments moments = MOMENTS;
            int frameX = -TIMER_FRAME_WIDTH / 2;
            int fillX = -TIMER_FILL_WIDTH / 2;
            int fillY = TIMER_BAR_Y + TIMER_FILL_INSET_Y;

            drawTimerFrame(poseStack);

            float fraction;
            int colour = TIMER_RGB;
            boolean lowTime = false;

            if (now < moments.completeAt + COMPLETE_HOLD_MS && moments.heldLine != null) {
                fraction = moments.heldLine.timerFraction;
            } else if (now < moments.timeoutAt + TIMEOUT_HOLD_MS) {
                fraction = 0f;
            } else {
                float current = line == null ? 0f : line.timerFraction;
                // For REFILL_MS after a new task starts, the fill grows from 0 to the live share
                // along an ease-out curve.
                double refill = progressOf(now, moments.newTaskAt, REFILL_MS);
                fraction = refill >= 0 ? current * Easing.EASE_OUT_CUBIC.calc((float) refill) : current;
                // At 20 ticks per second, a 2400-tick task at share 0.25 has 30 s left: runningOut
                // = 1 - 30 / 60 = 0.5, and since 30 ≤ 30 the low-time pulse is on.
                float secondsLeft = chaos.getCurrentTaskTotalTicks() * current / 20f;
                float runningOut = Mth.m_14036_(1f - secondsLeft / (float) RUNNING_OUT_FROM_SECONDS, 0f, 1f);
                // No darkening and no pulse during the refill.
                colour = ColorUtil.mixRgb(TIMER_RGB, TIMER_RUNNING_OUT_RGB, refill < 0 ? runningOut : 0f);
                lowTime = refill < 0 && secondsLeft <= LOW_TIME_PULSE_SECONDS;
            }

            int width = Math.round(TIMER_FILL_WIDTH * fraction);
            if (width > 0) {
                drawTimerFill(poseStack, width, colour);
                if (lowTime) {
                    // The wave is 0 at each multiple of 1000 ms and 1 halfway between, giving the
                    // overlay a peak opacity of 60 / 255 ≈ 0.24.
                    double wave = 0.5 - 0.5 * Math.cos(2 * Math.PI * now / LOW_PULSE_MS);
                    fill(poseStack, fillX, fillY, width, TIMER_FILL_HEIGHT, TIMER_LOW_PULSE_RGB, (float) (LOW_PULSE_PEAK_ALPHA / 255.0 * wave));
                }
            }
            // The shock flash covers the whole timer frame, even when the fill is empty.
            if (shock >= 0) {
                fill(poseStack, frameX, TIMER_BAR_Y, TIMER_FRAME_WIDTH, TIMER_FRAME_HEIGHT, SHOCK_FLASH_RGB, shockAlpha(shock));
            }
        }

        private static void drawTimerFrame(PoseStack poseStack) {
            blitSheet(poseStack, -TIMER_FRAME_WIDTH / 2, TIMER_BAR_Y, TIMER_FRAME_U, TIMER_FRAME_V, TIMER_FRAME_WIDTH, TIMER_FRAME_HEIGHT, 1f, 1f, 1f, 1f);
        }

        private static void drawTimerFill(PoseStack poseStack, int width, int colour) {
            if (width <= 0) {
                return;
            }
            float[] fillRgb = rgb(colour);
            blitSheet(poseStack, -TIMER_FILL_WIDTH / 2, TIMER_BAR_Y + TIMER_FILL_INSET_Y, TIMER_FILL_U, TIMER_FILL_V, width, TIMER_FILL_HEIGHT, fillRgb[0], fillRgb[1], fillRgb[2], 1f);
        }

        /**
         * Once done, the counter is replaced by the exit message at the smaller line scale.
         */
        private static void drawBarText(PoseStack poseStack, ChaosTask chaos, double now, boolean done) {
            if (done) {
                drawCentred(poseStack, new TranslatableComponent("message.the_vault.chaos_return_to_exit"), 0, BAR_TEXT_CENTRE_Y, LINE_TEXT_SCALE, WHITE, 1f);
                return;
            }
            double pop = progressOf(now, MOMENTS.completeAt, POP_MS);
            // For POP_MS after a completion, the counter is scaled by up to 1 + 0.35 times the
            // BUMP curve.
            float scale = IN_BAR_TEXT_SCALE * (1f + (pop >= 0 ? POP_EXTRA_SCALE * Easing.BUMP.calc((float) pop) : 0f));
            drawCentred(poseStack, new TextComponent(chaos.getCompletedCount() + "/" + chaos.getRequiredCompletions()), 0, BAR_TEXT_CENTRE_Y, scale, WHITE, 1f);
        }

        /**
         * Checked in order: a timeout message beats the completion hold, which beats the spin, and
         * only after those does the live line appear.
         */
        private static void drawTaskLine(PoseStack poseStack, TaskLine line, double now) {
            Moments moments = MOMENTS;

            if (now < moments.timeoutAt + TIMEOUT_HOLD_MS) {
                drawCentred(poseStack, new TranslatableComponent("message.the_vault.chaos_times_up"), 0, LINE_CENTRE_Y, LINE_TEXT_SCALE, RED, 1f);
                return;
            }
            if (now < moments.completeAt + COMPLETE_HOLD_MS && moments.heldLine != null) {
                TaskLine held = moments.heldLine;
                double pop = progressOf(now, moments.completeAt, POP_MS);
                // The held task is shown as finished: checkmark icon, progress set to target, and
                // a green number that pops.
                drawTaskParts(poseStack, new TaskLine(held.name, CHECKMARK, held.target, held.target, false, 0f),
                    1f, pop >= 0 ? 1f + POP_EXTRA_SCALE * Easing.BUMP.calc((float) pop) : 1f, 1f, GREEN);
                return;
            }
            if (line == null) {
                return;
            }

            // newTaskAt can lie in the future while a hold is running, which makes sinceNewTask
            // negative, so the spin waits until the hold ends.
            double sinceNewTask = now - moments.newTaskAt;
            if (sinceNewTask >= 0 && sinceNewTask < SPIN_MS) {
                drawSpinningIcon(poseStack, sinceNewTask);
                return;
            }

            double sinceLanding = sinceNewTask - SPIN_MS;
            // After the spin, the icon pops for POP_MS and the name fades in over NAME_FADE_MS;
            // with an unset newTaskAt both are already at rest.
            float landingPop = sinceLanding >= 0 && sinceLanding < POP_MS ? 1f + POP_EXTRA_SCALE * Easing.BUMP.calc((float) (sinceLanding / POP_MS)) : 1f;
            float nameAlpha = sinceLanding >= 0 && sinceLanding < NAME_FADE_MS ? (float) (sinceLanding / NAME_FADE_MS) : 1f;

            double reveal = progressOf(now, moments.revealAt, REVEAL_MS);
            // Flip: over the first half of REVEAL_MS the width squashes linearly from 1 to 0 while
            // "???" is shown, and over the second half it springs back with EASE_OUT_BACK showing
            // the real line.
            float squash = reveal < 0 ? 1f : reveal < 0.5 ? (float) (1.0 - 2.0 * reveal) : Easing.EASE_OUT_BACK.calc((float) (2.0 * reveal - 1.0));
            boolean showHidden = line.hidden || (reveal >= 0 && reveal < 0.5);

            poseStack.m_85836_();
            poseStack.m_85837_(0, LINE_CENTRE_Y, 0);
            poseStack.m_85841_(squash, 1f, 1f);
            poseStack.m_85837_(0, -LINE_CENTRE_Y, 0);
            if (showHidden) {
                drawCentred(poseStack, new TextComponent("???"), 0, LINE_CENTRE_Y, LINE_TEXT_SCALE * landingPop, WHITE, 1f);
            } else {
                double progressPop = progressOf(now, moments.progressAt, POP_MS);
                drawTaskParts(poseStack, line, landingPop, progressPop >= 0 ? 1f + POP_EXTRA_SCALE * Easing.BUMP.calc((float) progressPop) : 1f, nameAlpha, WHITE);
            }
            poseStack.m_85849_();
        }

        /**
         * Lays out icon, name and number as one row centred on x = 0, with widths measured at
         * LINE_TEXT_SCALE.
         */
        private static void drawTaskParts(PoseStack poseStack, TaskLine line, float iconScale, float numberScale, float alpha, int numberColour) {
            Font font = Minecraft.m_91087_().f_91062_;
            String number = line.progress + "/" + line.target;

            float iconSize = LINE_ICON_SCALE * 16f;
            float gap = 2f;
            float gapBeforeNumber = 3f;

            float nameWidth = font.m_92895_(line.name) * LINE_TEXT_SCALE;
            float numberWidth = font.m_92895_(number) * LINE_TEXT_SCALE;
            // The row is centred on x = 0; the icon slot is 0.6 × 16 = 9.6 px wide.
            float x = -(iconSize + gap + nameWidth + gapBeforeNumber + numberWidth) / 2f;

            if (line.icon != null) {
                // The pop scales only the drawn icon; the layout uses the unscaled size, so the
                // text does not shift while it pops.
                drawIcon(poseStack, line.icon, x + iconSize / 2f, LINE_CENTRE_Y, LINE_ICON_SCALE * iconScale);
            }
            x += iconSize + gap;
            drawCentred(poseStack, new TextComponent(line.name), x + nameWidth / 2f, LINE_CENTRE_Y, LINE_TEXT_SCALE, WHITE, alpha);
            x += nameWidth + gapBeforeNumber;
            // The number is centred in its unscaled slot, so its pop grows evenly around its
            // centre.
            drawCentred(poseStack, new TextComponent(number), x + numberWidth / 2f, LINE_CENTRE_Y, LINE_TEXT_SCALE * numberScale, numberColour, alpha);
        }

        private static void drawSpinningIcon(PoseStack poseStack, double elapsed) {
            List<ResourceLocation> icons = MOMENTS.spinIcons;
            if (icons.isEmpty()) {
                return;
            }
            // An ease-out square makes the flips slow down: at 350 ms, eased = 700 × (1 - 0.5²) =
            // 525, so the step is 9, and the step never goes above 12.
            double eased = SPIN_MS * (1.0 - Math.pow(1.0 - elapsed / SPIN_MS, 2));
            int step = (int) Math.floor(eased / SPIN_STEP_MS);
            // Stepping by 7 and offsetting by 3 scatters the picks through the pool; with 5 icons,
            // steps 0, 1 and 2 show icons 3, 0 and 2.
            drawIcon(poseStack, icons.get(Math.floorMod(step * 7 + 3, icons.size())), 0, LINE_CENTRE_Y, LINE_ICON_SCALE);
        }

        /**
         * The 16x16 texture is drawn from -8 to 8 after moving to the centre, so scale grows it
         * around that point.
         */
        private static void drawIcon(PoseStack poseStack, ResourceLocation icon, float centreX, float centreY, float scale) {
            poseStack.m_85836_();
            poseStack.m_85837_(centreX, centreY, 0);
            poseStack.m_85841_(scale, scale, 1f);
            RenderSystem.m_69478_();
            RenderSystem.m_69453_();
            RenderSystem.m_157427_(GameRenderer::m_172817_);
            RenderSystem.m_157429_(1f, 1f, 1f, 1f);
            RenderSystem.m_157456_(0, icon);
            GuiComponent.m_93133_(poseStack, -8, -8, 0f, 0f, 16, 16, 16, 16);
            poseStack.m_85849_();
        }

        private static void drawCentred(PoseStack poseStack, Component text, float centreX, float centreY, float scale, int rgb, float alpha) {
            // Text faded to almost nothing is skipped rather than drawn.
            if (alpha <= 0.02f) {
                return;
            }
            Font font = Minecraft.m_91087_().f_91062_;
            int argb = ((int) (alpha * 255) << 24) | (rgb & 0xFFFFFF);
            poseStack.m_85836_();
            poseStack.m_85837_(centreX, centreY, 0);
            poseStack.m_85841_(scale, scale, 1f);
            // Offsets by half the text width and half the line height, so the text centres on the
            // given point at any scale.
            font.m_92763_(poseStack, text, -font.m_92852_(text) / 2f, -font.f_92710_ / 2f + 0.5f, argb);
            poseStack.m_85849_();
        }

        /**
         * Binds the sheet and tints it with the given colour and alpha, then resets the shader
         * colour so the next draw is untinted.
         */
        private static void blitSheet(PoseStack poseStack, int x, int y, int u, int v, int width, int height, float red, float green, float blue, float alpha) {
            RenderSystem.m_69478_();
            RenderSystem.m_69453_();
            RenderSystem.m_157427_(GameRenderer::m_172817_);
            RenderSystem.m_157429_(red, green, blue, alpha);
            RenderSystem.m_157456_(0, SHEET);
            GuiComponent.m_93133_(poseStack, x, y, u, v, width, height, SHEET_WIDTH, SHEET_HEIGHT);
            RenderSystem.m_157429_(1f, 1f, 1f, 1f);
        }

        private static void fill(PoseStack poseStack, int x, int y, int width, int height, int rgb, float alpha) {
            if (alpha <= 0 || width <= 0 || height <= 0) {
                return;
            }
            // The alpha byte is capped at 255 so inputs above 1 cannot overflow into the sign bit.
            int argb = (Math.min(255, (int) (alpha * 255)) << 24) | (rgb & 0xFFFFFF);
            GuiComponent.m_93172_(poseStack, x, y, x + width, y + height, argb);
        }

        /**
         * shock runs 0..1 over SHOCK_MS; the cosine peaks 6 times while the peak of 150 / 255
         * fades linearly, so at shock 0.5 the wave is 1 and alpha is about 0.29.
         */
        private static float shockAlpha(double shock) {
            double wave = 0.5 + 0.5 * Math.cos(2 * Math.PI * shock * SHOCK_MS / SHOCK_FLASH_PULSE_MS);
            return (float) (SHOCK_FLASH_PEAK_ALPHA / 255.0 * wave * (1.0 - shock));
        }

        /**
         * The hue completes a cycle every 8 s: at now = 12000 ms it is 12 / 8 mod 1 = 0.5. The
         * mask drops the alpha byte that HSBtoRGB sets.
         */
        private static int chaosColour(double now) {
            float hue = (float) ((now / 1000.0 / HUE_CYCLE_SECONDS) % 1.0);
            return Color.HSBtoRGB(hue, CHAOS_SATURATION, 1f) & 0xFFFFFF;
        }

        /**
         * Splits a packed RGB into 0..1 floats: 0x8A4FD0 becomes about 0.54, 0.31 and 0.82.
         */
        private static float[] rgb(int rgb) {
            return new float[]{((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f};
        }

        /**
         * Gives the fraction of an animation that has elapsed, or -1 outside it: start 1000, now
         * 1350 and duration 700 give 0.5, and now 1700 gives -1.
         */
        private static double progressOf(double now, double start, double duration) {
            double t = (now - start) / duration;
            return t >= 0 && t < 1 ? t : -1;
        }
    }
}
