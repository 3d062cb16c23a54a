/*
 * Tracks, one game tick at a time, how far a block's hover text has eased in, whether it is open
 * or shown, and where its card sits. The caller drives it with tick or hideNow once per tick.
 * focus, othersOpen and the millisSince methods then read the stored tick stamps and the previous
 * and current ease values, blending them by the frame's partial tick. replayEntrance restarts the
 * clocks without touching the eases. The screen-card aim runs on a wall clock the caller passes
 * in, separate from the tick count.
 */
package selnenor.vault.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Per-block state behind world-space hover text: the eased focus, the open and shown timing, and where the card was
 * placed. It counts game ticks rather than wall-clock time.
 */
public final class HoverTextFocus {
    /** The focus at or above which the text counts as shown. */
    public static final float MIN_VISIBLE_SHARE = 0.02F;

    /** Milliseconds in one game tick. */
    public static final float MILLIS_PER_TICK = 50.0F;

    /** A tick long in the past, used before anything has happened. */
    private static final long NEVER = -1_000_000L;

    /** How far above the block the card may reach, in blocks. */
    private static final double CARD_ROOM_ABOVE_BLOCKS = 4.0;

    /** How far to either side of the block the card may reach, in blocks. */
    private static final double CARD_ROOM_SIDEWAYS_BLOCKS = 1.0;

    /** How long an aim at the screen card stays fresh. */
    private static final long SCREEN_CARD_AIM_STAYS_FRESH_MS = 150L;

    /** The block's box, widened sideways and raised to fit its card. */
    public static AABB renderBoxWithCard(BlockPos pos) {
        return new AABB(pos).m_82377_(1.0D, 0.0D, 1.0D).m_82363_(0.0D, CARD_ROOM_ABOVE_BLOCKS, 0.0D);
    }

    /**
     * Counts calls to tick and hideNow; every tick stamp below uses this unit, and milliseconds
     * come from a stamp difference times MILLIS_PER_TICK.
     */
    private long ticks;
    /**
     * This tick's and last tick's ease toward open, each kept within 0 to 1; keeping both lets
     * focus(partialTick) blend between them within a frame.
     */
    private float focus;
    private float focusPrev;
    /**
     * The same pair for the ease toward some other block's text being open.
     */
    private float othersOpen;
    private float othersOpenPrev;

    /** The last tick this block was looked at. */
    private long lastFocusedTick = NEVER;

    /** Whether the text is open: looked at now, or within the linger window. */
    private boolean open;

    /** The tick it went open. */
    private long openedAtTick = NEVER;

    /** Whether the text shows at all: kept up by the caller, or eased far enough in. */
    private boolean shown;

    /** The tick the text began showing. */
    private long shownAtTick = NEVER;

    /** How many times the entrance has been replayed. */
    private int entrances;

    /** When this block's screen card was last aimed at. */
    private long screenCardAimedAtMs = NEVER;

    /** Where this block's card was last placed; null until it is. */
    private Vec3 cardCentre;

    /**
     * Card size as last given to placeCard; zero until then.
     */
    private float cardWidth;
    private float cardHeight;

    /**
     * Advances one tick. {@code focusedNow} is this block looked at; {@code anotherIsOpen} means some other block's
     * text is open. {@code idleShown} keeps the text shown regardless of focus. {@code lingerMs} keeps it open after
     * the look leaves, and {@code fadeMs} is how long both eases take.
     */
    public void tick(boolean focusedNow, boolean anotherIsOpen, boolean idleShown, int lingerMs, int fadeMs) {
        // Counting first means a block focused on this tick has a gap of zero from
        // lastFocusedTick.
        this.ticks++;
        if (focusedNow) {
            this.lastFocusedTick = this.ticks;
        }
        // Linger check, e.g. lingerMs 300: two ticks after the look leaves, 2*50=100<300 keeps it
        // open; at six ticks, 300 is not below 300, so it closes. With NEVER stored, the gap is
        // huge, so only focusedNow can open it.
        boolean openNow = focusedNow || (this.ticks - this.lastFocusedTick) * MILLIS_PER_TICK < lingerMs;
        // Only the closed-to-open edge stamps openedAtTick, so staying open keeps the first stamp.
        if (openNow && !this.open) {
            this.openedAtTick = this.ticks;
        }
        this.open = openNow;
        // Ease share per tick: fadeMs 200 gives 0.25, so a full ease takes four ticks; fadeMs of 0
        // or below counts as 1, giving a step of 50 that jumps straight to the end.
        float step = MILLIS_PER_TICK / Math.max(1, fadeMs);
        // The old value is saved before the change so the frame blend has both ends.
        this.focusPrev = this.focus;
        // Clamped so steps past either end hold at 0 or 1.
        this.focus = Mth.m_14036_(this.focus + (openNow ? step : -step), 0.0f, 1.0f);
        this.othersOpenPrev = this.othersOpen;
        // Uses the same step as focus but moves on its own input, independent of this block's
        // look.
        this.othersOpen = Mth.m_14036_(this.othersOpen + (anotherIsOpen ? step : -step), 0.0f, 1.0f);
        // Shown can outlast open: as focus eases out it stays shown until it drops below 0.02, and
        // idleShown keeps it shown even at zero.
        boolean shownNow = idleShown || this.focus >= MIN_VISIBLE_SHARE;
        if (shownNow && !this.shown) {
            this.shownAtTick = this.ticks;
        }
        this.shown = shownNow;
    }

    /**
     * Hides the text at once, dropping both eases to zero. Advances one tick as {@link #tick} does.
     */
    public void hideNow() {
        // Still counts the tick; the open and shown stamps are left alone and get restamped on the
        // next rising edge.
        this.ticks++;
        // Resetting to NEVER stops the linger window from reopening the text on the next tick.
        this.lastFocusedTick = NEVER;
        this.open = false;
        this.focus = 0.0f;
        // Previous values are zeroed too, so the frame blend does not fade down from the old ease.
        this.focusPrev = 0.0f;
        this.othersOpen = 0.0f;
        this.othersOpenPrev = 0.0f;
        this.shown = false;
    }

    /**
     * Counts an entrance and restarts the open and shown clocks of whatever is currently up.
     */
    public void replayEntrance() {
        // Only the clocks of a state that is currently up are restamped; a state that is down
        // keeps its stamp until its own next rising edge.
        this.entrances++;
        if (this.open) {
            this.openedAtTick = this.ticks;
        }
        if (this.shown) {
            this.shownAtTick = this.ticks;
        }
    }

    /** How many times the entrance has been replayed. */
    public int entrances() {
        return this.entrances;
    }

    public boolean isOpen() {
        return this.open;
    }

    /** The eased focus, interpolated for the frame. */
    public float focus(float partialTick) {
        // partialTick 0 gives last tick's value and 1 gives this tick's, e.g. 0.5 between 0.25 and
        // 0.5 gives 0.375.
        return Mth.m_14179_(partialTick, this.focusPrev, this.focus);
    }

    /** How far another block's text is open, eased and interpolated for the frame. */
    public float othersOpen(float partialTick) {
        return Mth.m_14179_(partialTick, this.othersOpenPrev, this.othersOpen);
    }

    /** Milliseconds since the text went open. */
    public float millisSinceOpened(float partialTick) {
        // E.g. opened at tick 10, now tick 12 with partialTick 0.5: (12-10+0.5)*50 = 125. Before
        // any opening the NEVER stamp makes this very large, not zero.
        return (this.ticks - this.openedAtTick + partialTick) * MILLIS_PER_TICK;
    }

    /** Milliseconds since the text began showing. */
    public float millisSinceShown(float partialTick) {
        return (this.ticks - this.shownAtTick + partialTick) * MILLIS_PER_TICK;
    }

    /** Notes that this block's screen card was aimed at, using the caller's wall clock. */
    public void markScreenCardAimed(long nowMs) {
        this.screenCardAimedAtMs = nowMs;
    }

    /** Whether this block's screen card was aimed at recently enough to still count. */
    public boolean isScreenCardAimed(long nowMs) {
        // Inclusive: an aim marked at 1000 still counts at 1150 but not at 1151.
        return nowMs - this.screenCardAimedAtMs <= SCREEN_CARD_AIM_STAYS_FRESH_MS;
    }

    /** Records where the card renders and how big it is. */
    public void placeCard(Vec3 centre, float width, float height) {
        this.cardCentre = centre;
        this.cardWidth = width;
        this.cardHeight = height;
    }

    public boolean isCardPlaced() {
        // Only the centre decides this; width and height are not checked.
        return this.cardCentre != null;
    }

    public Vec3 cardCentre() {
        return this.cardCentre;
    }

    public float cardWidth() {
        return this.cardWidth;
    }

    public float cardHeight() {
        return this.cardHeight;
    }
}
