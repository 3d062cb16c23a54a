/*
 * Keeps a HUD card that counts progress toward a goal and animates each gain. Each frame the
 * caller runs sync with the latest target, then step, then draw. sync detects gains and either
 * queues them as flights in the feed or lands them at once. step lands flights the feed reports as
 * finished and schedules sparkles. draw renders the card using shared timestamps, roll state and
 * completion flags. After completion the card pops, breathes and grows until crumble ends it with
 * two pixel bursts.
 */
package selnenor.vault.client.render.hud;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.ScreenDrawHelper;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.client.render.drip.DripSlotDecorations;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.init.ModOptions;
import selnenor.vault.init.ModSounds;
import selnenor.vault.item.BasicScavengerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A counted-goal widget for the HUD: an icon with a {@code current/total} count, arrivals flying
 * in through a {@link HudBarFeed}, a celebration on completion and a final pixel crumble.
 * <p>Two looks ({@link Look}) exist: full detail and a smaller simplified detail.
 */
@OnlyIn(Dist.CLIENT)
public final class HudItemGoal {

    /** Layout and behavior of one card style. */
    public record Look(float pitch,
                       /** Center y of the icon, check and origin icon. */
                       float itemCenterY,
                       float itemScale,
                       /** The count's center. */
                       float countCenterY,
                       float countScale,
                       /** Y where queued arrivals wait before flying to the icon. */
                       float queueY,
                       float readyTitleY,
                       float readyHintY,
                       boolean showName,
                       /** Y of the stack name when {@code showName} is true. */
                       float nameY,
                       boolean showOrigin,
                       /** Whether the card grows away after completion instead of settling with a check. */
                       boolean vanishesWhenDone,
                       /** Top y of the completion bar. */
                       float barY,
                       /** Width of the completion bar; 0 means no bar. */
                       int barWidth,
                       /** Height of the completion bar. */
                       int barHeight) {}

    /** Full detail: stack name and scavenger origin icon. */
    public static final Look DETAILED = new Look(39f, 8f, 1f, 21.5f, 1f, 48f, 8f, 20f,
            true, 28f, true, true, 0f, 0, 0);
    /** Simplified detail: smaller icon and count, no name or origin icon. */
    public static final Look SIMPLIFIED = new Look(18f, 6f, 0.75f, 17f, 0.8f, 30f, 6f, 17f,
            false, 28f, false, true, 0f, 0, 0);
    /**
     * Texture bound by drawCheck; it is drawn from a 16×16 source and scaled to CHECK_SIZE.
     */
    private static final ResourceLocation CHECKMARK =
            VaultMod.id("textures/gui/bingo/checkmark.png");
    /** Alpha of the icon once the goal has settled as done. */
    private static final float DONE_ICON_ALPHA = 0.55f;
    /**
     * The check's size in GUI units, multiplied by originIconScale in drawGoal.
     */
    private static final float CHECK_SIZE = 10f;
    private static final float CHECK_OFFSET_X = -1f;
    private static final float CHECK_OFFSET_Y = -2f;
    /**
     * ARGB with a partly transparent black alpha, used directly as the bar's background fill.
     */
    private static final int BAR_BACK_ARGB = 0x99000000;
    /**
     * RGB only; drawBar ORs in a full alpha byte before filling.
     */
    private static final int BAR_FILL_RGB = 0xC9A24A;
    private static final float NAME_SCALE = 0.5f;
    private static final int NAME_WRAP_WIDTH = 60;
    private static final float ORIGIN_ICON_OFFSET_X = -16f;
    private static final float ORIGIN_ICON_OFFSET_Y = -2.4f;
    private static final float ORIGIN_ICON_SCALE = 0.4f;
    /** Item scale at or above which check and origin icon offsets keep their full size. */
    private static final float FULL_DETAIL_ITEM_SCALE = 0.75f;
    /**
     * Length of the arrival pop; drawGoal measures it from landedAtMs, so each new landing
     * restarts it.
     */
    private static final double ITEM_POP_MS = 280;
    private static final float ITEM_POP_SCALE = 0.45f;
    private static final float COUNT_POP_SCALE = 0.55f;
    private static final float COUNT_POP_TINT = 0.6f;
    private static final double COMPLETE_POP_MS = 400;
    private static final float COMPLETE_POP_SCALE = 0.6f;
    /**
     * Celebration window after completion: the breathe and sparkles run inside it, and the grow
     * starts when it ends.
     */
    private static final double CELEBRATE_MS = 1600;
    private static final double BREATHE_PERIOD_MS = 600;
    private static final float BREATHE_SCALE = 0.06f;
    private static final double SPARKLE_EVERY_MS = 300;
    private static final int SPARKLE_PIXELS = 6;
    private static final float SPARKLE_SPEED_PIXELS = 18;
    private static final double SPARKLE_MS = 500;
    /**
     * After CELEBRATE_MS plus GROW_MS (1600 + 400 = 2000 ms) the grow is full, which is also when
     * isOnHud stops keeping a finished card.
     */
    private static final double GROW_MS = 400;
    private static final float GROW_SCALE = 0.2f;
    private static final int CRUMBLE_PIXELS = 30;
    private static final int CRUMBLE_GREEN_PIXELS = 16;
    private static final float CRUMBLE_SPEED_PIXELS = 44;
    private static final double CRUMBLE_MS = 720;
    private static final double SLIDE_TIME_CONSTANT_MS = 70;
    private static final float GLOW_SIZE = 36f;
    private static final float MIN_GLOW_ALPHA = 0.01f;
    private static final float MIN_ALPHA = 0.02f;
    /**
     * Roll length per unit of change, capped by COUNT_ROLL_MAX_MS: a gain of 3 rolls for 210 ms
     * and a gain of 10 rolls for 560 ms instead of 700.
     */
    private static final double COUNT_ROLL_MS_PER_STEP = 70;
    private static final double COUNT_ROLL_MAX_MS = 560;
    /**
     * Sentinel timestamp for events that have not happened. nowMs minus it is about a billion ms,
     * so checks such as sinceComplete >= CELEBRATE_MS read as long past.
     */
    private static final double NEVER = -1_000_000_000;
    private static final int COUNT_RGB = 0xFFFFFF;
    /** The theme green — a completed goal, a check mark. */
    private static final int DONE_RGB = 0x55FF55;
    private static final int WHITE_RGB = 0xFFFFFF;
    private static final float LAND_CHIME_VOLUME = 0.45f;
    private static final float COMPLETE_SOUND_VOLUME = 0.5f;
    private static final float COMPLETE_SOUND_PITCH = 1.6f;
    private static final float CRUMBLE_SOUND_VOLUME = 0.35f;
    private static final float CRUMBLE_SOUND_PITCH = 1.5f;
    /**
     * Label given to every flight pushed into the feed, so flights carry no text.
     */
    private static final Component EMPTY_LABEL = new TextComponent("");

    /** What a goal tracks: the shown stack or icon texture, the stack that flies in, its rarity color and the progress. */
    public record Target(ItemStack shownStack,
                         @Nullable ResourceLocation iconTexture,
                         /** The scavenger-origin icon beside the item, or null. */
                         @Nullable ResourceLocation originIcon, int shownRgb,
                         /** Empty when arrivals land directly without a flight. */
                         ItemStack flyingStack,
                         int rarityRgb,
                         int current,
                         int total) {

        /** Track a stack: arrivals fly in as the flying stack; the icon is the shown stack. */
        public static Target item(ItemStack shownStack, @Nullable ResourceLocation originIcon,
                                  int shownRgb, ItemStack flyingStack, int rarityRgb, int current, int total) {
            // Uses no icon texture, so drawIcon renders shownStack and identity keys on the flying
            // stack's item.
            return new Target(shownStack, null, originIcon, shownRgb, flyingStack, rarityRgb, current, total);
        }

        /** Track an icon texture rather than an item; arrivals land without flying. */
        public static Target texture(ResourceLocation iconTexture, int nameRgb, int current, int total) {
            // Both stacks are empty, so flies() is false and gains land directly; the name color
            // becomes shownRgb and the rarity color is white.
            return new Target(ItemStack.f_41583_, iconTexture, null, nameRgb,
                    ItemStack.f_41583_, WHITE_RGB, current, total);
        }

        /** Key whose change resets the widget: the texture, else the flying stack's item. */
        private Object identity() {
            // Keyed by item rather than stack, so a changed count or a different stack of the same
            // item keeps the widget's state; only a new item or texture resets it.
            return iconTexture != null ? iconTexture : flyingStack.m_41720_();
        }

        /** Whether arrivals fly in through the feed. */
        private boolean flies() {
            // An empty flying stack, as texture targets always have, means gains skip the feed.
            return !flyingStack.m_41619_();
        }
    }

    /** A burst to play at a point once the goal crumbles. */
    public record Crumble(float x, float y, HudPixelBurst burst) {}

    /**
     * Holds arrivals in flight; its pendingAmount is subtracted from the target count wherever the
     * shown count is derived.
     */
    private final HudBarFeed feed = new HudBarFeed();
    /** Completion sparkles around the icon. */
    private final List<HudPixelBurst> sparkles = new ArrayList<>();
    // State mirrored from the last synced target.
    private Object shownKey;
    /**
     * Highest count already accounted for; sync compares each new target count against it to find
     * gains.
     */
    private int seenCurrent;
    /** When the latest arrival LANDED (the count feels it), or the ~never sentinel. */
    private double landedAtMs = NEVER;
    private double completedAtMs = NEVER;
    /**
     * Set once the shown count reaches the total; it gates the celebration, the green count and
     * isOnHud.
     */
    private boolean completeShown;
    /**
     * Set by crumble, and by reset when a goal starts already finished, so such a goal never
     * celebrates.
     */
    private boolean crumbled;
    private double nextSparkleMs;
    /**
     * rollFromCount, rollToCount, rollStartMs and rollDurationMs together describe the one count
     * roll that displayedCount interpolates.
     */
    private int rollFromCount;
    private int rollToCount;
    private double rollStartMs = NEVER;
    private double rollDurationMs = 1;
    /**
     * False until the first slideTowards call, which snaps instead of easing so a new card doesn't
     * slide in from 0.
     */
    private boolean placed;
    private float slideX;
    /** Last wrapped stack name and its wrapped lines, so wrapping reruns only on a real change. */
    @Nullable
    private Component wrappedNameKey;
    private UIHelper.WrappedLines wrappedName;

    /**
     * Sync to a frame's target: a restart, a different goal, a falling count or silent growth
     * reseeds without arrivals; genuine growth either queues a flight or lands directly.
     */
    public void sync(Target target, boolean restart, boolean silent, double nowMs) {
        // Checks run in order: a reset returns before gain handling, so a reset frame never
        // produces arrivals.
        Object key = target.identity();
        int current = target.current();
        // Example: with seenCurrent 3, a count of 2 or a restart reseeds to the new count; a
        // silent jump to 5 reseeds to 5 with no flight, sound or roll.
        if (restart || !key.equals(shownKey) || current < seenCurrent || (silent && current > seenCurrent)) {
            reset(key, current, target.total());
            return;
        }
        // Example: seenCurrent 3 and current 5 gives gained 2. seenCurrent moves to 5 before
        // dispatch, so the same gain is not counted again on the next frame.
        if (current > seenCurrent) {
            int gained = current - seenCurrent;
            seenCurrent = current;
            if (target.flies()) {
                pushFlight(target, gained, nowMs);
            } else {
                landArrivals(target, gained, nowMs);
            }
        }
    }

    /** When the latest arrival landed in the count. */
    public double landedAtMs() {
        return landedAtMs;
    }

    /**
     * Whether the card still belongs on the HUD: while arrivals are pending or the goal is open,
     * and for a short while after completion unless it has crumbled.
     */
    public boolean isOnHud(double nowMs) {
        // Pending flights keep the card visible even after a crumble, until the feed has delivered
        // them.
        if (feed.pendingAmount() > 0) {
            return true;
        }
        if (!completeShown) {
            return true;
        }
        // Before completion completedAtMs is NEVER, but completeShown is false then and this line
        // is not reached. After a reset on an already finished goal crumbled is true, so the card
        // leaves at once.
        return !crumbled && sinceComplete(nowMs) < 2000.0;
    }

    /** Whether the card has crumbled away. */
    public boolean isCrumbled() {
        return crumbled;
    }

    /** Eases the slide position toward {@code targetX}; the first call snaps to it. */
    public void slideTowards(float targetX, double frameMs) {
        if (!placed) {
            placed = true;
            slideX = targetX;
        } else {
            // The share comes from the frame time in seconds, so the easing depends on elapsed
            // time rather than the number of frames.
            float share = GuiMotion.springShare((float) (frameMs / 1000.0), 14.285714f);
            slideX = Mth.m_14179_(share, slideX, targetX);
        }
    }

    public float slideX() {
        return slideX;
    }

    /** One per-frame step: land finished flights and run the celebration. */
    public void step(Target target, float x, Look look, double nowMs) {
        // The feed is advanced with the current card x and queue y. The amount it returns is
        // landed this frame, and a zero return is ignored by landArrivals.
        landArrivals(target, feed.update(nowMs, x, look.queueY()), nowMs);
        // Runs after landing so that a completion set this frame already has its completedAtMs;
        // the first sparkle still waits CELEBRATE_MS / 4.
        celebrate(target, nowMs);
    }

    /** Draw the already-stepped card and its foreground. */
    public void draw(PoseStack poseStack, Target target, float x, Look look, double nowMs) {
        drawGoal(poseStack, target, x, look, nowMs);
        // Flights are drawn over the goal, from the queue point toward the icon center at the same
        // x.
        feed.draw(poseStack, nowMs, x, look.queueY(), x, look.itemCenterY());
        float localCenterX = x;
        float localCenterY = look.itemCenterY();
        for (HudPixelBurst sparkle : sparkles) {
            sparkle.draw(poseStack, localCenterX, localCenterY, nowMs);
        }
        // Finished sparkles are dropped only after this frame's draw, so each burst draws up to
        // and including its last frame.
        sparkles.removeIf(sparkle -> sparkle.isDone(nowMs));
    }

    /** Trigger the widget's terminal pixel-fall effect at icon and count centers. */
    public List<Crumble> crumble(Target target, Look look, double nowMs) {
        // Setting crumbled stops celebrate from adding sparkles and ends isOnHud once no flights
        // are pending.
        crumbled = true;
        sparkles.clear();
        // Uses the eased slide position rather than a caller x, so the bursts start where the card
        // was last placed.
        float x = slideX;
        float localCenterX = x;
        playSound(SoundEvents.f_144050_, CRUMBLE_SOUND_PITCH, CRUMBLE_SOUND_VOLUME);
        // Returns two bursts for the caller to play: 30 rarity-colored pixels at the icon and 16
        // green pixels at the count, both lasting 720 ms.
        return List.of(
                new Crumble(localCenterX, look.itemCenterY(),
                        HudPixelBurst.roll(RANDOM, CRUMBLE_PIXELS, CRUMBLE_SPEED_PIXELS, target.rarityRgb(), nowMs, CRUMBLE_MS)),
                new Crumble(localCenterX, look.countCenterY(),
                        HudPixelBurst.roll(RANDOM, CRUMBLE_GREEN_PIXELS, CRUMBLE_SPEED_PIXELS, DONE_RGB, nowMs, CRUMBLE_MS)));
    }

    /**
     * Clears all in-flight and effect state and sets the roll to start and end at current, so
     * displayedCount simply shows the new value.
     */
    private void reset(Object key, int current, int total) {
        feed.clear();
        sparkles.clear();
        shownKey = key;
        seenCurrent = current;
        landedAtMs = NEVER;
        completedAtMs = NEVER;
        // A goal that is already complete when first seen counts as done and crumbled at once.
        completeShown = current >= total;
        crumbled = completeShown;
        rollFromCount = current;
        rollToCount = current;
        rollStartMs = NEVER;
    }

    /** Roll the displayed count from {@code from} up to {@code to}. */
    private void startRoll(int from, int to, double nowMs) {
        rollFromCount = from;
        rollToCount = to;
        rollStartMs = nowMs;
        // Duration grows with the step count and is at least one step: from 4 to 5 gives 70 ms,
        // and 0 to 20 gives min(560, 1400) = 560 ms.
        rollDurationMs = Math.min(COUNT_ROLL_MAX_MS, COUNT_ROLL_MS_PER_STEP * Math.max(1, to - from));
    }

    /** The count as displayed now: easing OUT of the old value only while the landing roll lives. */
    private int displayedCount(int shown, double nowMs) {
        // rollStartMs of NEVER makes the elapsed time huge, so when no roll has started the value
        // is simply shown.
        float eased = GuiMotion.progress(nowMs - rollStartMs, rollDurationMs);
        // The roll applies only while its target equals the value asked for; any other value, or a
        // finished roll, is returned unchanged.
        if (rollToCount != shown || eased >= 1) {
            return shown;
        }
        eased = Easing.EASE_OUT_QUAD.calc(eased);
        // Example: a roll from 5 to 9 with eased value 0.5 shows 5 + round(4 × 0.5) = 7.
        return rollFromCount + Math.round((rollToCount - rollFromCount) * eased);
    }

    /** Time since completion; huge before the goal completes. */
    private double sinceComplete(double nowMs) {
        // Example: at nowMs 5000 with completedAtMs still NEVER this returns 1,000,005,000, which
        // exceeds every window compared against it.
        return nowMs - completedAtMs;
    }

    /** Queue the gained arrivals as a flight toward the icon, sized by rarity. */
    private void pushFlight(Target target, int gained, double nowMs) {
        VaultGearRarity rarity = rarityOf(target.rarityRgb());
        // Gains are handed to the feed with a shard count and emphasis set by rarity, e.g. 24
        // shards and 1.35 emphasis for epic; merging into a queued flight is left to the feed.
        feed.pushMergingQueued(target.flyingStack(), gained, target.rarityRgb(), EMPTY_LABEL, nowMs,
                shardsFor(rarity), emphasisFor(rarity));
    }

    /** Register landed delta: roll the count, chime for epic and omega, and start completion. */
    private void landArrivals(Target target, int arrived, double nowMs) {
        // step passes the feed's landed amount every frame, so zero is the usual case and must
        // leave the timestamps alone.
        if (arrived <= 0) {
            return;
        }
        // Restarts the item pop and glow measured in drawGoal.
        landedAtMs = nowMs;
        VaultGearRarity rarity = rarityOf(target.rarityRgb());
        if (rarity == VaultGearRarity.EPIC || rarity == VaultGearRarity.OMEGA) {
            playSound(ModSounds.OBJECTIVE_ITEM_CHIME, chimePitchFor(rarity), LAND_CHIME_VOLUME);
        }
        // The count shown so far leaves out arrivals still in flight.
        int shown = target.current() - feed.pendingAmount();
        // The roll starts from whatever is displayed for the previous value, so a landing in
        // mid-roll continues from the in-between number. Example: current 7, pending 0, arrived 2
        // rolls from 5 to 7 over 140 ms.
        startRoll(displayedCount(shown - arrived, nowMs), shown, nowMs);
        // Completion waits for landed arrivals: while flights are pending the shown count stays
        // below the total even if the target count has reached it.
        if (!completeShown && shown >= target.total()) {
            completeShown = true;
            completedAtMs = nowMs;
            // The first sparkle is scheduled 400 ms after completion, when the completion pop
            // ends.
            nextSparkleMs = nowMs + CELEBRATE_MS / 4;
            playSound(SoundEvents.f_12275_, COMPLETE_SOUND_PITCH, COMPLETE_SOUND_VOLUME);
        }
    }

    /** Completion-effect sparkles — a goal called clean gets confetti, not just a mark. */
    private void celebrate(Target target, double nowMs) {
        // Sparkles stop once the celebration window ends; with 300 ms spacing that is roughly at
        // 400, 700, 1000 and 1300 ms after completion.
        if (!completeShown || crumbled || sinceComplete(nowMs) >= CELEBRATE_MS
                || nowMs < nextSparkleMs) {
            return;
        }
        nextSparkleMs = nowMs + SPARKLE_EVERY_MS;
        // Each sparkle is randomly either theme green or the target's rarity color.
        int sparkleRgb = RANDOM.nextBoolean() ? DONE_RGB : target.rarityRgb();
        sparkles.add(HudPixelBurst.roll(RANDOM, SPARKLE_PIXELS, SPARKLE_SPEED_PIXELS,
                sparkleRgb, nowMs, SPARKLE_MS));
    }

    /**
     * Icon and count scale together: arrival-pop and completion-pop as their impulses decay, then
     * the breathe and the grow afterward.
     */
    private void drawGoal(PoseStack poseStack, Target target, float x, Look look, double nowMs) {
        int rarityRgb = target.rarityRgb();
        VaultGearRarity rarity = rarityOf(rarityRgb);
        float emphasis = emphasisFor(rarity);
        // The pop scales with rarity emphasis, so an omega landing peaks at 1.5 times the common
        // pop.
        float itemPop = emphasis * Easing.BUMP.calc(GuiMotion.progress(nowMs - landedAtMs, ITEM_POP_MS));
        double sinceComplete = sinceComplete(nowMs);
        float completePop = Easing.BUMP.calc(GuiMotion.progress(sinceComplete, COMPLETE_POP_MS));
        // Reduced motion suppresses the steady cues.
        float breathe = 0;
        float grow = 0;
        if (completeShown && sinceComplete >= COMPLETE_POP_MS && sinceComplete < CELEBRATE_MS
                && !GuiMotion.isOff()) {
            // Breathe runs from 400 to 1600 ms after completion: a wave of phase (sinceComplete -
            // 400) / 600 × 2π, halved and offset by 0.5.
            breathe = 0.5f
                    + 0.5f * Mth.m_14031_((float) ((sinceComplete - COMPLETE_POP_MS) / BREATHE_PERIOD_MS
                            * Math.PI * 2));
        }
        // Both predefined looks vanish when done, so with either one the card grows for 400 ms
        // after the celebration.
        if (look.vanishesWhenDone() && completeShown && sinceComplete >= CELEBRATE_MS
                && !GuiMotion.isOff()) {
            // The grow ratio is passed with bounds 0 and 1 before smoothing, so it holds at its
            // end value after 2000 ms.
            grow = Easing.SMOOTHSTEP.calc((float) Mth.m_14008_(
                    (sinceComplete - CELEBRATE_MS) / GROW_MS, 0, 1));
        }
        // An open goal glows in its rarity color while an arrival pops.
        float glowPixelAlpha = completeShown ? 0 : glowAlphaFor(rarity) * Math.min(1, itemPop);
        if (glowPixelAlpha > MIN_GLOW_ALPHA) {
            float glow = GLOW_SIZE * look.itemScale();
            DripSlotDecorations.renderGlow(poseStack, x - glow / 2, look.itemCenterY() - glow / 2, 0,
                    glow, rarityRgb, glowPixelAlpha);
        }
        // All impulses add to one scale factor: at an item pop of 1 alone, a scale-1 look draws at
        // 1 + 0.45 = 1.45.
        float itemScale = look.itemScale() * (1f + ITEM_POP_SCALE * itemPop + COMPLETE_POP_SCALE * completePop
                + BREATHE_SCALE * breathe + GROW_SCALE * grow);
        // Applies only to looks that don't vanish; the predefined looks keep this false and never
        // draw the check.
        boolean settled = !look.vanishesWhenDone() && completeShown && sinceComplete >= COMPLETE_POP_MS;
        // Smaller looks shrink the check and origin icon offsets with the item.
        float originIconScale = Math.min(1f, look.itemScale() / FULL_DETAIL_ITEM_SCALE);
        drawIcon(poseStack, target, x, look.itemCenterY(), itemScale, settled ? DONE_ICON_ALPHA : 1f);
        if (settled) {
            // A settled goal gets a check beside its dimmed icon.
            drawCheck(poseStack, x + 8f * look.itemScale() + CHECK_OFFSET_X - CHECK_SIZE * originIconScale / 2,
                    look.itemCenterY() + CHECK_OFFSET_Y * originIconScale, CHECK_SIZE * originIconScale);
        }
        // The scavenger mark sits beside the emblem while the user option allows it.
        if (look.showOrigin() && target.originIcon() != null
                && ModOptions.SHOW_SCAVENGER_ORIGIN.getValue()) {
            drawOriginIcon(poseStack, target.originIcon(), x, look.itemCenterY(), originIconScale);
        }
        // Uses the landed count bounded below by 0, so flights still in the feed are not shown and
        // the roll matches the value landArrivals rolled to.
        int shown = displayedCount(Math.max(0, target.current() - feed.pendingAmount()), nowMs);
        int countRgb;
        if (completeShown) {
            // A completed count is weighted between green and white by the completion pop.
            countRgb = ColorUtil.mixRgb(DONE_RGB, WHITE_RGB, completePop);
        } else {
            int hot = ColorUtil.liftTowardWhite(rarityRgb, COUNT_POP_TINT);
            // An open count moves toward a whitened rarity tint in proportion to the pop bounded
            // to 1.
            countRgb = ColorUtil.mixRgb(COUNT_RGB, hot, Math.min(1, itemPop));
        }
        float countScale = look.countScale()
                * (1f + COUNT_POP_SCALE * itemPop + COMPLETE_POP_SCALE * completePop
                + BREATHE_SCALE * breathe + GROW_SCALE * grow);
        drawCentered(poseStack, new TextComponent(shown + "/" + target.total()), x, look.countCenterY(),
                countScale, countRgb, 1f, false);
        // Optional completion bar.
        if (look.barWidth() > 0) {
            drawBar(poseStack, x, look.barY(), look.barWidth(), look.barHeight(),
                    target.total() <= 0 ? 0 : (float) shown / target.total(), completeShown);
        }
        // The shown stack's name below, in its shown color.
        if (look.showName() && !target.shownStack().m_41619_()) {
            MutableComponent label = target.shownStack().m_41786_().m_6881_()
                    .m_130948_(Style.f_131099_
                            .m_178520_(target.shownRgb()));
            poseStack.m_85836_();
            poseStack.m_85837_(x, look.nameY(), 0);
            poseStack.m_85841_(NAME_SCALE, NAME_SCALE, 1f);
            // Re-wrap only when the name actually changes.
            if (!label.equals(wrappedNameKey)) {
                wrappedNameKey = label;
                wrappedName = UIHelper.wrapCentered(label, NAME_WRAP_WIDTH, 0);
            }
            UIHelper.drawCenteredLines(poseStack, wrappedName, 0);
            // The pose is popped so the name's translate and scale don't affect later draws.
            poseStack.m_85849_();
        }
    }

    /**
     * Draws a 16×16 icon centered on the given point by translating there and drawing from -8, -8.
     */
    static void drawIcon(PoseStack poseStack, Target target, float centerX, float centerY, float scale, float alpha) {
        poseStack.m_85836_();
        poseStack.m_85837_(centerX, centerY, 0);
        poseStack.m_85841_(scale, scale, 1f);
        if (target.iconTexture() != null) {
            RenderSystem.m_69478_();
            RenderSystem.m_69453_();
            RenderSystem.m_157427_(GameRenderer::m_172817_);
            RenderSystem.m_157429_(1f, 1f, 1f, alpha);
            RenderSystem.m_157456_(0, target.iconTexture());
            GuiComponent.m_93133_(poseStack, -8, -8, 0, 0, 16, 16, 16, 16);
            // Restores opaque white color so that the alpha of a dimmed icon doesn't carry over
            // into later textured draws.
            RenderSystem.m_157429_(1f, 1f, 1f, 1f);
        } else {
            InventoryHudHelper.renderScaledGuiItem(poseStack, target.shownStack(), -8, -8, false, alpha);
        }
        poseStack.m_85849_();
    }

    /** Draws the checkmark texture with its top-left at the given point. */
    static void drawCheck(PoseStack poseStack, float drawX, float drawY, float size) {
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157429_(1f, 1f, 1f, 1f);
        RenderSystem.m_157456_(0, CHECKMARK);
        poseStack.m_85836_();
        poseStack.m_85837_(drawX, drawY, 0);
        // Scales the 16-unit source to size, e.g. 10 / 16 = 0.625 for the default check.
        poseStack.m_85841_(size / 16f, size / 16f, 1f);
        GuiComponent.m_93133_(poseStack, 0, 0, 0, 0, 16, 16, 16, 16);
        poseStack.m_85849_();
    }

    /** Completion bar on a dark backing; the fill turns green once cleared. */
    static void drawBar(PoseStack poseStack, float centerX, float barY, int barWidth, int barHeight,
                        float progress, boolean cleared) {
        // Example: centerX 100 and width 40 give left 80; progress 0.5 fills 20 units, and
        // progress is bounded to 0..1 first.
        int left = Math.round(centerX - barWidth / 2f);
        int top = Math.round(barY);
        GuiComponent.m_93172_(poseStack, left, top, left + barWidth, top + barHeight, BAR_BACK_ARGB);
        int filled = Math.round(barWidth * Mth.m_14036_(progress, 0, 1));
        if (filled > 0) {
            GuiComponent.m_93172_(poseStack, left, top, left + filled, top + barHeight,
                    0xFF000000 | (cleared ? DONE_RGB : BAR_FILL_RGB));
        }
    }

    /** The scavenger-identity icon rendered with the default origin offset. */
    static void drawOriginIcon(PoseStack poseStack, ResourceLocation icon, float centerX, float centerY) {
        // Geometry scale 1 keeps the full offset of -16, -2.4.
        drawOriginIcon(poseStack, icon, centerX, centerY, 1);
    }

    /** Draw the origin icon beside its emblem, with its offset scaled by {@code geometryScale}. */
    static void drawOriginIcon(PoseStack poseStack, ResourceLocation icon, float centerX, float centerY,
                               float geometryScale) {
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157429_(1f, 1f, 1f, 1f);
        RenderSystem.m_157456_(0, icon);
        poseStack.m_85836_();
        // The offset shrinks with geometryScale; the quad itself is always scaled by 0.4, so 16
        // units draw as 6.4.
        poseStack.m_85837_(centerX + ORIGIN_ICON_OFFSET_X * geometryScale,
                centerY + ORIGIN_ICON_OFFSET_Y * geometryScale, 0);
        poseStack.m_85841_(ORIGIN_ICON_SCALE, ORIGIN_ICON_SCALE, 1f);
        ScreenDrawHelper.drawTexturedQuads(buffer -> ScreenDrawHelper.rect(buffer, poseStack).dim(16, 16).draw());
        poseStack.m_85849_();
    }

    /** One centered, scaled label; skipped when nearly transparent. */
    static void drawCentered(PoseStack poseStack, Component text, float centerX, float centerY,
                             float scale, int rgb, float alpha, boolean shadow) {
        // The early return skips the pose push and font lookup altogether for labels below
        // MIN_ALPHA.
        if (alpha < MIN_ALPHA) {
            return;
        }
        Font font = Minecraft.m_91087_().f_91062_;
        int argb = ColorUtil.withAlpha(rgb, alpha);
        poseStack.m_85836_();
        poseStack.m_85837_(centerX, centerY, 0);
        poseStack.m_85841_(scale, scale, 1f);
        // Half the text width and half the line height are subtracted, so the text is centered on
        // the translated point at any scale.
        float drawX = -font.m_92852_(text) / 2f;
        float drawY = -font.f_92710_ / 2f;
        // The shadow flag picks between two font draw calls; this class always passes false.
        if (shadow) {
            font.m_92763_(poseStack, text, drawX, drawY, argb);
        } else {
            font.m_92889_(poseStack, text, drawX, drawY, argb);
        }
        poseStack.m_85849_();
    }

    /** Plays a UI sound. */
    static void playSound(SoundEvent sound, float pitch, float volume) {
        // Arguments are forwarded in the order sound, pitch, volume.
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(sound, pitch, volume));
    }

    private static final Random RANDOM = new Random();

    /**
     * Colors that the scavenger lookup does not match count as COMMON, which gets the lowest
     * emphasis, shards, glow and chime pitch.
     */
    private static VaultGearRarity rarityOf(int rgb) {
        return BasicScavengerItem.rarityOfColor(rgb).orElse(VaultGearRarity.COMMON);
    }

    /**
     * Multiplies the item pop in drawGoal and is passed to the feed with each flight.
     */
    private static float emphasisFor(VaultGearRarity rarity) {
        return switch (rarity) {
            case OMEGA -> 1.5f;
            case EPIC -> 1.35f;
            case RARE -> 1.2f;
            default -> 1.0f;
        };
    }

    /** Shard count of the arrival flight per rarity. */
    private static int shardsFor(VaultGearRarity rarity) {
        return switch (rarity) {
            case OMEGA -> 32;
            case EPIC -> 24;
            case RARE -> 16;
            default -> 10;
        };
    }

    /** How loudly the pending-completion glow speaks per rarity. */
    private static float glowAlphaFor(VaultGearRarity rarity) {
        return switch (rarity) {
            case OMEGA -> 0.95f;
            case EPIC -> 0.8f;
            case RARE -> 0.6f;
            default -> 0.4f;
        };
    }

    /**
     * Only epic and omega reach this from landArrivals; the default pitch applies only to other
     * callers.
     */
    private static float chimePitchFor(VaultGearRarity rarity) {
        return switch (rarity) {
            case OMEGA -> 1.6f;
            case EPIC -> 1.4f;
            default -> 1.0f;
        };
    }
}
