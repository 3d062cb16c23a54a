package selnenor.vault.client.gui.screen.options.ui;

import selnenor.vault.client.gui.helper.GuiMotion;

import net.minecraft.util.Mth;

/**
 * The one reusable form of the pane's scroll physics: a shown value
 * spring-chasing an input-driven target, clamped to the content's measured
 * scroll range.
 *
 * The OWNER measures {@code maxScroll} every frame and the target is clamped
 * to it, so a layout that shrinks under a held scroll pulls everything back
 * with the same settle the wheel gets.
 */
public final class OptionsScroll {
    /** Below this gap the spring is settled and snaps to the target. */
    private static final float SNAP_PIXELS = 0.3f;

    private float target;
    /**
     * After a range shrinks, shown can sit past the new end. Only target is clamped, so shown
     * glides back.
     */
    private float shown;
    /** The last measured range, for clamping between updates. */
    private float maxScroll;

    /** Clamps the target to the fresh range (pulling held scroll back), then eases the shown value. Owner calls this every frame. */
    public void update(final float maxScroll, final float deltaSeconds) {
        this.update(maxScroll, deltaSeconds, OptionsMotion.SCROLL_RATE);
    }

    /** Same, chasing at a per-region {@code rate}. */
    public void update(final float maxScroll, final float deltaSeconds, final float rate) {
        // A negative measured range, when content is shorter than the view, counts as zero and
        // pins the target to 0.
        this.maxScroll = Math.max(0.0f, maxScroll);
        this.target = Mth.m_14036_(this.target, 0.0f, this.maxScroll);
        this.shown += (this.target - this.shown) * GuiMotion.springShare(deltaSeconds, rate);
        // For example, shown 10.2 heading for 10 lands exactly on 10 instead of creeping in
        // fractions.
        if (Math.abs(this.shown - this.target) < SNAP_PIXELS) {
            this.shown = this.target;
        }
    }

    /** The value to draw: chases the target. Translate content by the negative. */
    public float shown() {
        return this.shown;
    }

    public float target() {
        return this.target;
    }

    /** Moves the target by a pixel delta, clamped to the last measured range. */
    public void scrollBy(final float pixels) {
        this.target = Mth.m_14036_(this.target + pixels, 0.0f, this.maxScroll);
    }

    /** Raw target write for drag owners (only clamped at zero here), e.g. a scrollbar grab. */
    public void setTarget(final float offset) {
        // Not clamped to maxScroll until the next update, so a drag past the end is pulled back on
        // that frame.
        this.target = Math.max(0.0f, offset);
    }

    /** Snaps with no chase: measure reset, search results, layout invalidation. */
    public void jumpTo(final float offset) {
        this.target = Mth.m_14036_(offset, 0.0f, this.maxScroll);
        this.shown = this.target;
    }

    /** Owner teardown: a fresh spring on re-entry, not a glide from the old level. */
    public void reset() {
        // maxScroll is kept, since the next update re-measures it.
        this.target = 0.0f;
        this.shown = 0.0f;
    }
}
