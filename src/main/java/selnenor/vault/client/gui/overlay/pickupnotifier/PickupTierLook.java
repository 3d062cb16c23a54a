/*
 * Maps each configured pickup tier to fixed presentation values and turns a row's first-shown time
 * and the current time into draw scale, pop state, dwell length and foil sweep progress. Nothing
 * is stored per row: callers pass both timestamps each time, and only their difference matters.
 */
package selnenor.vault.client.gui.overlay.pickupnotifier;

import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.config.PickupTiersConfig;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * How a pickup row is presented for a given {@link PickupTiersConfig.Tier}: a steady scale
 * with an optional entry pop, a dwell multiplier, an optional foil {@link #glintProgress glint}
 * sweep, and whether the item name greys.
 */
@OnlyIn(Dist.CLIENT)
public enum PickupTierLook {
    /** Lowest tier — modest presence, quickly out. */
    PLAIN(0.80F, 0.0F, 0L, 0.60F, true, Glint.OFF),
    /** A touch bigger and lives a bit longer. */
    NOTABLE(1.00F, 0.25F, 180L, 1.00F, false, Glint.OFF),
    /** Pops in, sticks around and glints once. */
    RARE(1.10F, 0.50F, 420L, 1.50F, false, Glint.ONCE),
    /** Top of the ladder — big, obvious, holds on, and glints forever. */
    JACKPOT(1.20F, 0.70F, 520L, 2.50F, false, Glint.LOOP);

    /** How a row's foil line is driven over its own life. */
    public enum Glint { OFF, ONCE, LOOP }

    /** The grey the name settles to (R=G=B=0xAA). */
    public static final int GREY_NAME_RGB = 0xAAAAAA;

    /** Pause between sweeps in {@link Glint#LOOP} (ms), so the shimmer reads as discrete. */
    private static final long GLINT_LOOP_PAUSE_MS = 1400L;

    private final float scale;
    private final float popScale;
    private final long popMs;
    private final float stayMultiplier;
    private final boolean greyName;
    private final Glint glint;

    /**
     * Arguments are positional: settled scale, extra scale carried by the pop, pop length in ms,
     * dwell multiplier, name greying and glint mode. PLAIN's zero pop length makes rowScale skip
     * the pop.
     */
    PickupTierLook(float scale, float popScale, long popMs, float stayMultiplier, boolean greyName, Glint glint) {
        this.scale = scale;
        this.popScale = popScale;
        this.popMs = popMs;
        this.stayMultiplier = stayMultiplier;
        this.greyName = greyName;
        this.glint = glint;
    }

    public static PickupTierLook of(PickupTiersConfig.Tier tier) {
        // The switch expression must cover every config tier, so a new Tier will not compile until
        // it is mapped here.
        return switch (tier) {
            case PLAIN -> PLAIN;
            case NOTABLE -> NOTABLE;
            case RARE -> RARE;
            case JACKPOT -> JACKPOT;
        };
    }

    /** The scale a row settles to once its pop finishes. */
    public float settledScale() {
        return this.scale;
    }

    /** The draw scale for a row first shown at {@code firstShownMs}: {@link #settledScale} plus the spawn pop. */
    public float rowScale(long firstShownMs, long nowMs) {
        if (this.popMs <= 0L) {
            return this.scale;
        }
        // Progress through popMs is eased by Easing.BUMP and multiplied by popScale, and the
        // result is added on top of the settled scale.
        float u = GuiMotion.progress(nowMs - firstShownMs, this.popMs);
        return this.scale + this.popScale * Easing.BUMP.calc(u);
    }

    /** {@code true} while a row is still playing its spawn pop. */
    public boolean isPopping(long firstShownMs, long nowMs) {
        // A tier with zero pop scale never reports popping at any time; otherwise a non-negative
        // playingProgress counts as still playing.
        return this.popScale > 0.0F && GuiMotion.playingProgress(nowMs - firstShownMs, this.popMs) >= 0.0F;
    }

    /** The dwell for this tier given the player's configured base — bigger tiers hold longer. */
    public int stayTicks(int playerStayTicks) {
        // The scaled base is rounded, so 100 ticks give PLAIN 60, RARE 150 and JACKPOT 250.
        return Math.round(playerStayTicks * this.stayMultiplier);
    }

    /** Whether the item name greys. */
    public boolean greysName() {
        return this.greyName;
    }

    /**
     * The foil sweep's progress across the row's name at {@code nowMs}; {@code -1} for
     * {@link Glint#OFF}. {@link Glint#LOOP} cycles sweep-then-pause, {@link Glint#ONCE}
     * plays a single sweep at spawn. A sweep lasts 420 ms.
     */
    public float glintProgress(long firstShownMs, long nowMs) {
        long age = nowMs - firstShownMs;
        return switch (this.glint) {
            case OFF -> -1.0F;
            case ONCE -> GuiMotion.playingProgress(age, 420L);
            // One loop period is 420 + 1400 = 1820 ms, so at age 2000 the row is 2000 % 1820 = 180
            // ms into its second period and playingProgress gets 180 of 420.
            case LOOP -> GuiMotion.playingProgress(age % (420L + GLINT_LOOP_PAUSE_MS), 420L);
        };
    }
}
