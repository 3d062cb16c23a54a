/*
 * Tracks a lagging ghost value for a bar, fed once per frame through update(). The first call sets
 * up the state; each later call measures the frame time, records whether the real value dropped,
 * and moves the ghost. A rising real value pulls the ghost up with it. A falling one leaves the
 * ghost in place until the delay passes, after which it shrinks by an amount based on the frame
 * time and the remaining gap.
 */
package selnenor.vault.client.gui.helper;

import net.minecraft.Util;

/**
 * A second value that follows the real one behind - on rising it jumps along at once, on
 * dropping it hangs in place for a set delay before shrinking toward the real value. The chip
 * drawn in a health or armour bar to show what was just lost.
 *
 * The delay is in milliseconds; the catch-up speed is per second.
 */
public final class GhostTrail {
    /**
     * Caps one frame's elapsed time, so after a long stall the ghost moves at most as far as a
     * quarter-second frame allows instead of jumping.
     */
    private static final double MAX_FRAME_SECONDS = 0.25;

    /** The smallest gap the shrink speed is computed from, so the ghost never stalls near the real value. */
    private static final double MIN_GAP_SPEED = 0.02;

    /** The multiplier on the gap when working out how far the ghost shrinks. */
    private static final double GAP_SPEED_FACTOR = 4.0;

    /** How long after the last drop the ghost waits before it may shrink. */
    private final long delayMs;

    /** The speed the ghost shrinks at, scaled by the remaining gap. */
    private final double catchUpPerSecond;

    /**
     * False until the first update; that call has no earlier frame to measure from.
     */
    private boolean started;

    private double ghostShare;
    private double lastShare;

    /**
     * Stays 0 until the first drop. Only matters once the ghost is above the real value, and that
     * needs a drop, which sets it.
     */
    private long lastDropMillis;
    private long lastFrameMillis;

    public GhostTrail(long delayMs, double catchUpPerSecond) {
        this.delayMs = delayMs;
        this.catchUpPerSecond = catchUpPerSecond;
    }

    /**
     * Feeds the real value and returns the ghost value. The first call, and every call with the
     * GUI motion off, snaps the ghost to the real value.
     */
    public double update(double share) {
        long now = Util.m_137550_();

        if (!started || GuiMotion.isOff()) {
            started = true;

            ghostShare = share;
            lastShare = share;
            lastFrameMillis = now;

            return share;
        }

        double frameSeconds = Math.min(MAX_FRAME_SECONDS, (now - lastFrameMillis) / 1000.0);

        lastFrameMillis = now;

        // Every fresh drop restarts the delay, so a quick run of hits keeps the ghost held until
        // the hits stop.
        if (share < lastShare) {
            lastDropMillis = now;
        }

        lastShare = share;

        // The ghost never sits below the real value: equal or higher input replaces it at once.
        if (share >= ghostShare) {
            ghostShare = share;
        } else if (now - lastDropMillis > delayMs) {
            // The shrink slows as the gap closes, never undershooting the real value
            double gap = Math.max(MIN_GAP_SPEED, ghostShare - share);

            // Example: catch-up 2/s, a 0.05 s frame, ghost 0.8 and share 0.5 give a gap of 0.3 and
            // a step of 2 * 0.05 * 0.3 * 4 = 0.12, so the ghost falls to 0.68. With a gap of 0.005
            // the floor of 0.02 gives a step of 0.008, and the max clamps the ghost onto the
            // share.
            ghostShare = Math.max(share, ghostShare - catchUpPerSecond * frameSeconds * gap * GAP_SPEED_FACTOR);
        }

        return ghostShare;
    }
}
