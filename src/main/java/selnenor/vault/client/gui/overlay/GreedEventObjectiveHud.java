/*
 * Draws a small HUD strip for the greed seal event at the player's position and returns how far
 * down it reached, so callers can stack further elements beneath it. renderUnderGreedBar looks up
 * the seal at a throttled rate and keys the event by vault id and seal spot. It then picks one of
 * five displays by trial kind: a scavenger item row, a task row with window rings and optional
 * sentences, a brazier or cake strip, or a gamble clock. All animation state lives in static
 * arrays and fields shared across frames, and only trackEvent resets it, when the event key
 * changes. Every display goes through foldScale, which keeps the strip full size while the event
 * runs, holds it after completion, then shrinks it away.
 */
package selnenor.vault.client.gui.overlay;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.client.render.hud.BingoBoardHud;
import selnenor.vault.client.render.hud.BrazierHud;
import selnenor.vault.client.render.hud.CakeHud;
import selnenor.vault.client.render.hud.HudItemGoal;
import selnenor.vault.client.render.hud.ScavengerHuntHud;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.greed.GreedEventBrazier;
import selnenor.vault.core.vault.objective.greed.GreedEventCake;
import selnenor.vault.core.vault.objective.greed.GreedEventGamble;
import selnenor.vault.core.vault.objective.greed.GreedSeal;
import selnenor.vault.core.vault.objective.greed.GreedTrial;
import selnenor.vault.core.vault.objective.greed.cluster.SealSpot;
import selnenor.vault.core.vault.objective.scavenger.ScavengerGoal;
import selnenor.vault.task.BingoTask;
import selnenor.vault.task.ConfiguredTask;
import selnenor.vault.task.renderer.BingoRenderer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws the objective of the greed seal event the player stands in, directly under the greed bar.
 */
@OnlyIn(Dist.CLIENT)
public final class GreedEventObjectiveHud {

    /** Slots drawn by the item and task rows. */
    private static final int SLOTS = 3;
    /** The most slots the binary strips (braziers, cakes) draw. */
    private static final int MOST_BINARY_SLOTS = 9;
    /** Slot spread of rows with up to {@link #SLOTS} slots, and of wider rows. */
    private static final float SLOT_SPREAD = 32.0F;
    /**
     * Spread for rows with more than SLOTS slots, half the normal one; with 9 slots the outer
     * centres sit at -64 and 64.
     */
    private static final float TIGHT_SLOT_SPREAD = 16.0F;

    /**
     * Item icons and their counts are both drawn at half size.
     */
    private static final float ITEM_SCALE = 0.5F;
    private static final float COUNT_SCALE = 0.5F;
    /** Half an item icon's footprint — the size the window ring is drawn at. */
    private static final float ICON_HALF = 8.0F;
    /** Gap of the count below the icon. */
    private static final float COUNT_GAP_BELOW_ICON = 1.5F;
    /**
     * Half the text height at full scale; times COUNT_SCALE it gives the count's half height,
     * 1.75.
     */
    private static final float FONT_HALF_HEIGHT = 3.5F;
    private static final float QUEUE_BELOW_ROW = 20.0F;
    /** Cell size of the binary strip icons. */
    private static final float BINARY_ICON_SIZE = 12.0F;
    /** Gap under the item row. */
    private static final float ROW_BOTTOM_GAP = 1.0F;
    /**
     * Shared layout for every item row; its fourth argument works out to 8 + 1.5 + 1.75 = 11.25,
     * and the itemCenterY and countCenterY read back from it drive both drawing and itemRowHeight.
     */
    private static final HudItemGoal.Look ROW_LOOK = new HudItemGoal.Look(SLOT_SPREAD, 4.0F, ITEM_SCALE,
            ICON_HALF + COUNT_GAP_BELOW_ICON + FONT_HALF_HEIGHT * COUNT_SCALE, COUNT_SCALE, QUEUE_BELOW_ROW, 0.0F,
            0.0F, false, 0.0F, true, false, 0.0F, 0, 0);

    /** Pop-out played when a binary slot becomes done. */
    private static final double BINARY_POP_MS = 300.0;
    /**
     * Extra scale at the pop's peak: if the bump reaches 1, a slot draws at fold × 1.45.
     */
    private static final float BINARY_POP_SCALE = 0.45F;

    /** How long a completed event stays in view before the strip folds away. */
    private static final double DONE_LINGER_MS = 4_000.0;
    /** Duration of the fold. */
    private static final double FOLD_MS = 300.0;

    /** How often the seal around the player is looked up again. */
    private static final long SEAL_LOOKUP_INTERVAL_MS = 250L;

    /**
     * One game tick, used to turn tick counts from the task card into milliseconds.
     */
    private static final double TICK_MS = 50.0;
    /** Window ring: turns red when this little of the window is left. */
    private static final double RING_RUNNING_OUT_MS = 1_500.0;
    /**
     * ARGB ring colours: white normally, red under RING_RUNNING_OUT_MS, and a faint black track
     * for the unlit part.
     */
    private static final int RING_ARGB = 0xFFFFFFFF;
    private static final int RING_RUNNING_OUT_ARGB = 0xFFFF5555;
    private static final int RING_TRACK_ARGB = 0x4D000000;
    /** Window ring blink: period, when it starts, and how far the alpha dips. */
    private static final double RING_BLINK_PERIOD_MS = 180.0;
    /**
     * Blinking starts below 14 ticks, 700 ms, so the ring is already red (under 1 500 ms) before
     * it blinks.
     */
    private static final double RING_BLINK_UNDER_MS = 14.0 * TICK_MS;
    /**
     * At the deepest point of the blink the alpha falls to 55% of its value.
     */
    private static final float RING_BLINK_DEPTH = 0.45F;
    /** Sentinel for timestamps that have not been set. */
    private static final double NEVER = -1.0e9;

    /** Task sentences shown under the task row. */
    private static final float TASK_TEXT_SCALE = 1.0F;
    /**
     * Each sentence advances the line top by 9 + 2 = 11 units.
     */
    private static final float TASK_TEXT_LINE_HEIGHT = 9.0F;
    private static final float TASK_TEXT_LINE_GAP = 2.0F;
    /** Gap between the row and the first sentence. */
    private static final float TASK_TEXT_GAP_ABOVE = 3.0F;
    /** Sentence colours: open and done. */
    private static final int TASK_TEXT_RGB = 0xFFFFFF;
    private static final int TASK_TEXT_DONE_RGB = 0x55FF55;
    /**
     * Sentences fade in over this long after they first show.
     */
    private static final double TASK_TEXT_FADE_IN_MS = 150.0;


    /** Colours of the gamble clock. */
    private static final int GAMBLE_CLOCK_RGB = 0xFFFFFF;
    /** Used while fewer than {@link #GAMBLE_RUNNING_OUT_TICKS} remain. */
    private static final int GAMBLE_RUNNING_OUT_RGB = 0xFF5555;
    private static final int GAMBLE_WON_RGB = 0x55FF55;
    /**
     * 600 ticks is 30 seconds of game time; below that the clock turns red.
     */
    private static final long GAMBLE_RUNNING_OUT_TICKS = 600L;

    /**
     * Per-slot item animation state; it holds nulls until trackEvent first fills it, so trackEvent
     * must run before any draw.
     */
    private static final HudItemGoal[] ITEM_STATES = new HudItemGoal[SLOTS];
    /**
     * When each binary slot last became done; NEVER means no pop is pending.
     */
    private static final double[] BINARY_POPPED_AT_MS = new double[MOST_BINARY_SLOTS];
    /**
     * Per-slot rolling windows for the task row, also rebuilt by trackEvent.
     */
    private static final WindowTracker[] WINDOWS = new WindowTracker[SLOTS];

    /**
     * Cached result of the last seal lookup, possibly null, reused until the next lookup is due.
     */
    @Nullable
    private static GreedSeal sealAtPlayer;
    /**
     * Vault the cache belongs to; a different vault forces a fresh lookup whatever the interval.
     */
    @Nullable
    private static UUID sealLookedUpInVaultId;
    private static long sealLookedUpAtMs;
    /** Identity of the event the per-slot states were last synced to. */
    @Nullable
    private static EventKey shownEvent;
    /** Binary strips only: the done count seen last frame, -1 after a reset. */
    private static int seenBinaryDone;
    /** When the event was first seen done, or {@link #NEVER}. */
    private static double eventDoneAtMs = NEVER;
    /** When the task sentences first showed — their fade-in anchors here. */
    private static double taskTextShownSinceMs = NEVER;

    /**
     * Only static members are used, and the private constructor keeps the class from being
     * instantiated.
     */
    private GreedEventObjectiveHud() {}

    /** Identity of an event: the vault plus the seal's spot. */
    public record EventKey(UUID vaultId, SealSpot spot) {}

    /**
     * Draws the strip of the event at the player's seal, if any, and returns the Y below it.
     */
    public static float renderUnderGreedBar(PoseStack poseStack, float rowTopY, float partialTick) {
        // Returns rowTopY unchanged whenever nothing is drawn, so the caller can always stack the
        // next element at the returned Y.
        Minecraft mc = Minecraft.m_91087_();
        Optional<Vault> vault = ClientVaults.getActive();
        if (mc.f_91074_ == null || vault.isEmpty()) {
            return rowTopY;
        }

        UUID vaultId = vault.get().get(Vault.ID);
        // Read once so every animation step of this frame uses the same time.
        double nowMs = Util.m_137550_();
        Optional<GreedSeal> seal = findSealAtPlayer(mc, vaultId, (long) nowMs);
        Optional<GreedTrial> event = seal.flatMap(GreedSeal::getTrial);
        if (seal.isEmpty() || event.isEmpty()) {
            return rowTopY;
        }

        // The key must be tracked before any branch draws, because trackEvent creates the slot
        // objects the draw methods use.
        EventKey key = new EventKey(vaultId, seal.get().getSpot());
        trackEvent(key);

        // Each branch falls back to rowTopY when its data is absent or empty, for example a
        // scavenger hunt with no goals draws nothing.
        return switch (event.get().kind()) {
            case SCAVENGER -> seal.get().getEventHunt().filter(g -> !g.isEmpty())
                    .map(g -> drawScavenger(poseStack, rowTopY, g, partialTick, nowMs))
                    .orElse(rowTopY);
            case TASK_CHALLENGES -> seal.get().getEventBingo().filter(ConfiguredTask::isPopulated)
                    .map(b -> {
                        UUID viewer = mc.f_91074_.m_142081_();
                        return drawTasks(poseStack, rowTopY, key, event.get(), b, viewer, nowMs);
                    })
                    .orElse(rowTopY);
            case BRAZIER -> seal.get().getEventBraziers().filter(b -> !b.isEmpty())
                    .map(b -> drawBraziers(poseStack, rowTopY, b, nowMs))
                    .orElse(rowTopY);
            case CAKE_HUNT -> seal.get().getEventCake()
                    .map(cake -> drawCakes(poseStack, rowTopY, cake, mc, nowMs))
                    .orElse(rowTopY);
            case GAMBLE -> seal.get().getEventGamble()
                    .map(gamble -> drawGamble(poseStack, rowTopY, gamble, mc, nowMs))
                    .orElse(rowTopY);
            default -> rowTopY;
        };
    }

    /**
     * Looks up again when the vault changes or 250 ms have passed; after a lookup at 1 000 ms,
     * frames at 1 100 and 1 249 reuse the cache and 1 250 refreshes it. A null result is cached as
     * well, so the strip stays hidden until a later lookup finds a seal.
     */
    private static Optional<GreedSeal> findSealAtPlayer(Minecraft mc, UUID vaultId, long nowMs) {
        if (!vaultId.equals(sealLookedUpInVaultId)
                || nowMs - sealLookedUpAtMs >= SEAL_LOOKUP_INTERVAL_MS) {
            sealAtPlayer = GreedClusterTabOverview.findClusterAtPlayer(mc).orElse(null);
            sealLookedUpInVaultId = vaultId;
            sealLookedUpAtMs = nowMs;
        }
        return Optional.ofNullable(sealAtPlayer);
    }

    /** Resets the per-slot states when the shown event changes. */
    private static void trackEvent(EventKey key) {
        // Only the last key is remembered, so returning to a seal after visiting another still
        // resets its state.
        if (key.equals(shownEvent)) {
            return;
        }
        shownEvent = key;
        // Fresh objects rather than resets, so no hit or animation of the previous event carries
        // over.
        for (int i = 0; i < SLOTS; i++) {
            ITEM_STATES[i] = new HudItemGoal();
            WINDOWS[i] = new WindowTracker();
        }
        Arrays.fill(BINARY_POPPED_AT_MS, NEVER);
        // -1 makes the next trackBinaryPops only record the count, so slots already done when the
        // event first shows do not pop.
        seenBinaryDone = -1;
        // Also cleared so a new event that is already done starts its linger from its first frame.
        eventDoneAtMs = NEVER;
    }

    /**
     * Centre x of a slot, with all slots centred around x=0; rows wider than {@link #SLOTS} use the
     * tight spread.
     */
    private static float slotX(int index) {
        // Always laid out for three slots: indexes 0, 1, 2 map to -32, 0, 32.
        return slotX(index, SLOTS);
    }

    private static float slotX(int index, int slotCount) {
        float spread = slotCount <= SLOTS ? SLOT_SPREAD : TIGHT_SLOT_SPREAD;
        // Offsets by half of slotCount minus one to centre on x=0; 5 slots use the tight spread
        // and give -32, -16, 0, 16, 32.
        return (index - (slotCount - 1) / 2.0F) * spread;
    }

    /**
     * 1 while the event runs and for a linger after it completes, then eases down to 0.
     */
    private static float foldScale(boolean done, double nowMs) {
        if (!done) {
            // Any not-done frame clears the timestamp, so a completion that is undone later
            // restarts its linger.
            eventDoneAtMs = NEVER;
            return 1.0F;
        }
        if (eventDoneAtMs == NEVER) {
            eventDoneAtMs = nowMs;
        }
        // Negative during the 4 s linger: done first seen at 10 000 ms keeps full size until 14
        // 000 ms, then the strip shrinks until 14 300 ms.
        double sinceFold = (nowMs - eventDoneAtMs) - DONE_LINGER_MS;
        if (sinceFold < 0.0) {
            return 1.0F;
        }
        return 1.0F - Easing.EASE_IN_CUBIC.calc(GuiMotion.progress(sinceFold, FOLD_MS));
    }

    /** Scavenger hunt: up to three goal items in a row. */
    private static float drawScavenger(PoseStack poseStack, float rowTopY, List<ScavengerGoal> goalList,
                                       float partialTick, double nowMs) {
        // Only three goals get slots, but folding waits for every goal, shown or not, to be
        // completed.
        int slotCount = Math.min(SLOTS, goalList.size());
        boolean foldDone = goalList.stream().allMatch(ScavengerGoal::isCompleted);
        float scale = foldScale(foldDone, nowMs);
        if (scale <= 0.0F) {
            return rowTopY;
        }

        List<HudItemGoal.Target> targets = new ArrayList<>(slotCount);
        for (int i = 0; i < slotCount; i++) {
            targets.add(ScavengerHuntHud.targetOf(goalList.get(i), partialTick));
            ITEM_STATES[i].sync(targets.get(i), false, false, nowMs);
        }
        drawItemRow(poseStack, rowTopY, targets, scale, nowMs);
        // Height shrinks with the fold, so anything stacked below slides up as the strip folds.
        return rowTopY + itemRowHeight() * scale;
    }

    /**
     * Task challenges: the first three bingo tiles as an item row with window rings, and their
     * sentences below while the player list key is held.
     */
    private static float drawTasks(PoseStack poseStack, float rowTopY, EventKey key, GreedTrial event,
                                   BingoTask card, UUID viewer, double nowMs) {
        BingoBoardHud.Board board = BingoRenderer.Root.boardOf(card, key, event.getDisplayName(), viewer);
        int slotCount = Math.min(SLOTS, board.tiles().size());
        // Unlike the scavenger row, only the shown tiles decide completion.
        boolean foldDone = board.tiles().stream().limit(slotCount).allMatch(BingoBoardHud.Tile::done);
        float scale = foldScale(foldDone, nowMs);
        if (scale <= 0.0F) {
            return rowTopY;
        }

        List<HudItemGoal.Target> targets = new ArrayList<>(slotCount);
        for (int i = 0; i < slotCount; i++) {
            BingoBoardHud.Tile tile = board.tiles().get(i);
            targets.add(tile.target());
            ITEM_STATES[i].sync(tile.target(), false, false, nowMs);
            // A done tile feeds -1, which clears its window
            WINDOWS[i].track(tile.done() ? -1 : tile.target().current(),
                    BingoRenderer.Root.windowTicksOf(card, i) * TICK_MS, nowMs);
        }
        // Rings are drawn after the row so they land over the icons.
        drawItemRow(poseStack, rowTopY, targets, scale, nowMs);
        for (int i = 0; i < slotCount; i++) {
            drawWindowRing(poseStack, rowTopY, i, scale, nowMs);
        }

        float rowBottom = rowTopY + itemRowHeight() * scale;
        // Sentences show only at full size and while f_92099_ reports down; any other frame clears
        // the fade anchor so the next showing fades in again.
        if (scale >= 1.0F && Minecraft.m_91087_().f_91066_.f_92099_.m_90857_()) {
            return drawTaskSentences(poseStack, rowBottom, card, board, slotCount, nowMs);
        }
        taskTextShownSinceMs = NEVER;
        return rowBottom;
    }

    /** One centred line per task slot, fading in from when they first show. */
    private static float drawTaskSentences(PoseStack poseStack, float topY, BingoTask card,
                                           BingoBoardHud.Board board, int slotCount, double nowMs) {
        // The first frame of a showing anchors the fade; it stays until drawTasks clears it.
        if (taskTextShownSinceMs == NEVER) {
            taskTextShownSinceMs = nowMs;
        }
        float alpha = GuiMotion.progress(nowMs - taskTextShownSinceMs, TASK_TEXT_FADE_IN_MS);
        Font font = Minecraft.m_91087_().f_91062_;
        float lineTop = topY + TASK_TEXT_GAP_ABOVE;
        for (int i = 0; i < slotCount; i++) {
            // A sentence turns green once its tile is done.
            int color = board.tiles().get(i).done() ? TASK_TEXT_DONE_RGB : TASK_TEXT_RGB;
            Component sentence = new TextComponent(BingoRenderer.Root.sentenceOf(card, i))
                    .m_130948_(Style.f_131099_.m_178520_(color));
            GreedBannerOverlay.drawCenteredWithShadow(poseStack, font, sentence, 0.0F,
                    lineTop + TASK_TEXT_LINE_HEIGHT / 2.0F, TASK_TEXT_SCALE, alpha);
            lineTop += TASK_TEXT_LINE_HEIGHT + TASK_TEXT_LINE_GAP;
        }
        // Returns the Y after the last line's gap; three lines from topY give topY + 3 + 33.
        return lineTop;
    }

    /** Draws the item row, scaled by the fold about the row's item centre line. */
    private static void drawItemRow(PoseStack poseStack, float rowTopY, List<HudItemGoal.Target> targets,
                                    float fold, double nowMs) {
        // Translate, scale, translate back scales about the item centre line, so folding shrinks
        // icons toward that line rather than the row top.
        poseStack.m_85836_();
        poseStack.m_85837_(0.0, rowTopY + ROW_LOOK.itemCenterY(), 0.0);
        poseStack.m_85841_(fold, fold, 1.0F);
        poseStack.m_85837_(0.0, -ROW_LOOK.itemCenterY(), 0.0);
        for (int i = 0; i < targets.size(); i++) {
            float x = slotX(i);
            ITEM_STATES[i].step(targets.get(i), x, ROW_LOOK, nowMs);
            ITEM_STATES[i].draw(poseStack, targets.get(i), x, ROW_LOOK, nowMs);
        }
        // Must match the push above, or later HUD drawing inherits the fold transform.
        poseStack.m_85849_();
    }

    private static float itemRowHeight() {
        // Bottom of the count text plus ROW_BOTTOM_GAP, read from ROW_LOOK so the height matches
        // the drawn layout.
        return ROW_LOOK.countCenterY() + FONT_HALF_HEIGHT * COUNT_SCALE + ROW_BOTTOM_GAP;
    }

    /** Ring around a task slot showing how much of its rolling window is left. */
    private static void drawWindowRing(PoseStack poseStack, float rowTopY, int index, float fold, double nowMs) {
        double leftMs = WINDOWS[index].timeLeftMs(nowMs);
        // Skipped with no live hits or while folding, because the ring is drawn without the fold
        // transform.
        if (leftMs <= 0.0 || fold < 1.0F) {
            return;
        }
        double windowMs = WINDOWS[index].windowMs();
        // Clamped to 1; 3 000 ms left of a 6 000 ms window lights half the outline.
        float share = (float) Math.min(1.0, leftMs / windowMs);
        int color = leftMs < RING_RUNNING_OUT_MS ? RING_RUNNING_OUT_ARGB : RING_ARGB;
        if (leftMs < RING_BLINK_UNDER_MS && !GuiMotion.isOff()) {
            // The cosine term swings between 0 and 1 every 180 ms, so blink moves between 0.55 and
            // 1.
            float blink = 1.0F - RING_BLINK_DEPTH
                    * (0.5F + 0.5F * (float) Math.cos(nowMs / RING_BLINK_PERIOD_MS * Math.PI * 2.0));
            // Scale only the alpha byte
            color = Math.round((color >>> 24) * blink) << 24 | color & 0xFFFFFF;
        }
        // Sized from ICON_HALF, 8 units; positions are rounded because the ring is drawn pixel by
        // pixel.
        int size = Math.round(ICON_HALF);
        int left = Math.round(slotX(index) - size / 2.0F);
        int top = Math.round(rowTopY + ROW_LOOK.itemCenterY() - size / 2.0F);
        drawSquareRing(poseStack, left, top, size, share, color);
    }

    /** One-pixel square outline around the box; the first {@code share} of it is lit, the rest is track. */
    private static void drawSquareRing(PoseStack poseStack, int left, int top, int size, float share, int color) {
        // The outline runs one pixel outside the box and counts each corner once: size 8 gives
        // side 10 and 36 pixels.
        int side = size + 2;
        int perimeter = side * 4 - 4;
        // Share 0.5 of 36 lights the first 18 pixels clockwise from the top middle.
        int lit = Math.round(perimeter * share);
        // For left 10 and size 8 the outline spans x 9 to 18 and starts at 9 + 5 = 14.
        int startX = left - 1 + side / 2;
        for (int step = 0; step < perimeter; step++) {
            int[] point = ringPoint(startX, left - 1, top - 1, side, step);
            GuiComponent.m_93172_(poseStack, point[0], point[1], point[0] + 1, point[1] + 1,
                    step < lit ? color : RING_TRACK_ARGB);
        }
    }

    /** Pixel at {@code step} along the outline, going clockwise from the top middle. */
    private static int[] ringPoint(int startX, int left, int top, int side, int step) {
        // Walks right along the top, down the right edge, left along the bottom, up the left edge,
        // then along the top to just before the start. Each subtraction leaves the shared corner
        // with the previous run, so for side 10 starting at x 14 the runs cover steps 0–4, 5–13,
        // 14–22, 23–31 and 32–35.
        int right = left + side - 1;
        int bottom = top + side - 1;
        int topRun = right - startX;
        if (step <= topRun) {
            return new int[] { startX + step, top };
        }
        step -= topRun;
        if (step <= side - 1) {
            return new int[] { right, top + step };
        }
        step -= side - 1;
        if (step <= side - 1) {
            return new int[] { right - step, bottom };
        }
        step -= side - 1;
        if (step <= side - 1) {
            return new int[] { left, bottom - step };
        }
        step -= side - 1;
        return new int[] { left + step, top };
    }

    /** Brazier trial: one brazier icon per brazier, lit or unlit. */
    private static float drawBraziers(PoseStack poseStack, float rowTopY,
                                      GreedEventBrazier.BrazierList eventBraziers, double nowMs) {
        // At most nine braziers show; the lit count is clamped so extra lit braziers still make
        // the strip done.
        int slots = Math.min(MOST_BINARY_SLOTS, eventBraziers.size());
        int done = Math.min(eventBraziers.countLit(), slots);
        // Pops are tracked before the fold check so a brazier lit this frame pops right away.
        trackBinaryPops(done, nowMs);
        float scale = foldScale(done >= slots, nowMs);
        if (scale <= 0.0F) {
            return rowTopY;
        }

        float brazierWidth = BrazierHud.brazierIconWidthFor(BINARY_ICON_SIZE);
        for (int i = 0; i < slots; i++) {
            int slot = i;
            // The strip fills from the left: slot i is lit when i is below the lit count.
            boolean lit = i < done;
            withBinaryPop(poseStack, i, slotX(i, slots), rowTopY, scale, nowMs,
                    () -> BrazierHud.drawBrazierIcon(poseStack, slotX(slot, slots) - brazierWidth / 2.0F, rowTopY, BINARY_ICON_SIZE, lit));
        }
        // Icon height plus one unit of gap, scaled with the fold.
        return rowTopY + (BINARY_ICON_SIZE + 1.0F) * scale;
    }

    /** Cake hunt: one pie per cake, eaten or not, plus a vignette toward the nearest cake. */
    private static float drawCakes(PoseStack poseStack, float rowTopY, GreedEventCake cake,
                                   Minecraft mc, double nowMs) {
        // Clamped like braziers; with a target of 0 both counts are 0, so the strip counts as done
        // at once and folds after the linger.
        int total = Math.min(MOST_BINARY_SLOTS, cake.getTarget());
        int done = Math.min(cake.getEaten(), total);
        trackBinaryPops(done, nowMs);
        float scale = foldScale(done >= total, nowMs);
        // The vignette is drawn on every unfinished frame, even while the strip is folded;
        // f_91074_ was null-checked by renderUnderGreedBar.
        if (done < total) {
            BlockPos player = mc.f_91074_.m_142538_();
            cake.getSpots().stream()
                    .min(Comparator.comparingDouble(c -> c.m_123331_(player)))
                    .ifPresent(nearest -> CakeHud.drawProximityVignette(nearest, player,
                            mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_()));
        }
        if (scale <= 0.0F) {
            return rowTopY;
        }
        for (int i = 0; i < total; i++) {
            int slot = i;
            boolean eaten = i < done;
            withBinaryPop(poseStack, i, slotX(i, total), rowTopY, scale, nowMs,
                    () -> CakeHud.drawPie(poseStack, slotX(slot, total) - 6.0F, rowTopY, 12.0F, eaten));
        }
        // Pie size plus one unit of gap, matching the brazier strip.
        return rowTopY + 13.0F * scale;
    }

    /**
     * Gamble: a countdown clock, red when running out and green once won.
     */
    private static float drawGamble(PoseStack poseStack, float rowTopY, GreedEventGamble gamble,
                                    Minecraft mc, double nowMs) {
        // Only a won gamble folds; a running or lost one stays full size.
        float scale = foldScale(gamble.isWon(), nowMs);
        if (scale <= 0.0F || mc.f_91073_ == null) {
            return rowTopY;
        }
        long gameTime = mc.f_91073_.m_46467_();
        // The first end time gives the ticks left, floored at 0; without one the full duration
        // shows.
        long ticksLeft = gamble.getEndsAt().stream()
                .map(endsAt -> Math.max(0L, endsAt - gameTime))
                .findFirst()
                .orElse(gamble.getDurationTicks());
        // Won overrides both other colours; otherwise red under 600 ticks.
        int color = gamble.isWon() ? GAMBLE_WON_RGB
                : ticksLeft < GAMBLE_RUNNING_OUT_TICKS ? GAMBLE_RUNNING_OUT_RGB : GAMBLE_CLOCK_RGB;
        Component text = new TextComponent(UIHelper.formatTimeString(ticksLeft))
                .m_130948_(net.minecraft.network.chat.Style.f_131099_.m_178520_(color));
        // Unlike the sentences, the clock text itself is scaled by the fold, at full alpha.
        GreedBannerOverlay.drawCenteredWithShadow(poseStack, mc.f_91062_, text, 0.0F,
                rowTopY + TASK_TEXT_LINE_HEIGHT / 2.0F, scale, 1.0F);
        return rowTopY + 10.0F * scale;
    }

    /** Stamps the pop time of slots that became done since the last frame. */
    private static void trackBinaryPops(int done, double nowMs) {
        // Going from 2 to 4 done stamps slots 2 and 3; a drop only lowers the stored count and
        // leaves older stamps in place.
        if (seenBinaryDone >= 0 && done > seenBinaryDone) {
            for (int i = seenBinaryDone; i < Math.min(done, MOST_BINARY_SLOTS); i++) {
                BINARY_POPPED_AT_MS[i] = nowMs;
            }
        }
        seenBinaryDone = done;
    }

    /** Runs a binary slot draw scaled by fold and pop about the slot centre. */
    private static void withBinaryPop(PoseStack poseStack, int index, float cx, float rowTopY, float fold,
                                      double nowMs, Runnable draw) {
        // For an unstamped slot, NEVER makes elapsed about 10^9 ms, far past BINARY_POP_MS, so no
        // pop is in progress.
        double elapsed = nowMs - BINARY_POPPED_AT_MS[index];
        float pop = Easing.BUMP.calc(GuiMotion.progress(elapsed, BINARY_POP_MS));
        // Fold and pop multiply, so a popping slot still shrinks with the strip.
        float scale = fold * (1.0F + BINARY_POP_SCALE * pop);
        // Pivot is the middle of the 12-unit cell, so each icon grows about its own centre.
        float cy = rowTopY + BINARY_ICON_SIZE / 2.0F;

        poseStack.m_85836_();
        poseStack.m_85837_(cx, cy, 0.0);
        poseStack.m_85841_(scale, scale, 1.0F);
        poseStack.m_85837_(-cx, -cy, 0.0);
        draw.run();
        poseStack.m_85849_();
    }

    /** Tracks count gains as timestamped hits that expire after the rolling window. */
    private static final class WindowTracker {
        /**
         * Each entry is {time the gain was seen, amount still counted}, oldest first.
         */
        private final Deque<double[]> hits = new ArrayDeque<>();
        /**
         * -1 until the first count, so the count present when tracking starts is not taken as a
         * gain.
         */
        private int seenCount = -1;
        private double windowMs;

        /**
         * A negative count or non-positive window clears all hits and stores at least 0, so a tile
         * returning from -1 to 3 adds a hit of 3.
         */
        private void track(int count, double window, double nowMs) {
            windowMs = window;
            if (count < 0 || window <= 0.0) {
                hits.clear();
                seenCount = Math.max(0, count);
                return;
            }
            // A count going from 2 to 5 at 1 000 ms adds the hit {1000, 3}.
            if (seenCount >= 0 && count > seenCount) {
                hits.addLast(new double[] { nowMs, count - seenCount });
            } else if (count < seenCount) {
                // A drop takes back the oldest hits first
                double owed = seenCount - count;
                // Hits {1000, 1} and {2000, 3} with a drop of 2 lose the first hit and leave
                // {2000, 2}.
                while (owed > 0.0 && !hits.isEmpty()) {
                    double[] oldest = hits.peekFirst();
                    double consumed = Math.min(oldest[1], owed);
                    oldest[1] -= consumed;
                    owed -= consumed;
                    if (oldest[1] <= 0.0) {
                        hits.removeFirst();
                    }
                }
            }
            // Hits expire once a full window old: with 5 000 ms, a hit at 1 000 ms leaves at 6 000
            // ms.
            while (!hits.isEmpty() && nowMs - hits.peekFirst()[0] >= window) {
                hits.removeFirst();
            }
            seenCount = count;
        }

        /**
         * Time until the oldest live hit expires: window 5 000 ms, oldest hit at 1 000 ms, now 4
         * 000 ms gives 2 000 ms; a negative result counts as nothing left in drawWindowRing.
         */
        private double timeLeftMs(double nowMs) {
            if (hits.isEmpty()) {
                return 0.0;
            }
            return windowMs - (nowMs - hits.peekFirst()[0]);
        }

        private double windowMs() {
            return windowMs;
        }
    }
}
