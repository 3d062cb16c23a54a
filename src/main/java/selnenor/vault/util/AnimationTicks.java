package selnenor.vault.util;

/**
 * Converts a game time into a bounded animation clock that wraps every
 * {@link #WRAP_TICKS} ticks.
 */
public final class AnimationTicks {

    private static final long WRAP_TICKS = 72_000L;

    private AnimationTicks() {
    }

    public static float of(long gameTime, float partialTick) {
        // floorMod keeps the result in [0, 72000) even for negative game times. For example, 72005
        // gives 5 plus partialTick.
        return Math.floorMod(gameTime, WRAP_TICKS) + partialTick;
    }
}
