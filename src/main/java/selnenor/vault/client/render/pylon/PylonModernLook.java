/*
 * Supplies the timing constants and time-based helpers for the modern pylon crystal. Motion is
 * computed from a millisecond clock rather than frame counts. The helpers cover the idle spin, the
 * bob, a brightness pulse and a charge window. During the charge, useElapsedMs runs from 0 to
 * CHARGE_MS, then counts on into the shatter. Callers read the charge state through isCharging,
 * chargeShare and msSinceShatter and feed the share into crystalCentreY. The class keeps no state;
 * every result depends only on the numbers passed in.
 */
package selnenor.vault.client.render.pylon;

import selnenor.vault.client.particles.EffectStyle;
import selnenor.vault.init.ModOptions;

import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The numbers and helpers for the modern pylon look.
 *
 * <p>Everything is time based, driven by a millisecond clock, so the motion stays the same no matter the
 * framerate.
 */
@OnlyIn(Dist.CLIENT)
public final class PylonModernLook
{
    /**
     * Holds only constants and static helpers, so no instance is ever created.
     */
    private PylonModernLook()
    {
    }

    /** Is the modern look turned on? */
    public static boolean isOn()
    {
        // The option is read on every call, so switching styles takes effect on the next frame
        // without any cached flag.
        return ModOptions.PYLON_STYLE.getValue() == EffectStyle.MODERN;
    }

    /** Render clock in seconds. */
    public static double seconds(long nowMs)
    {
        // Dividing by the double 1000.0 keeps fractional seconds, so 1500 ms gives 1.5.
        return nowMs / 1000.0;
    }

    /** 0 to 1 pulse, 2 second period. */
    public static float pulse(long nowMs)
    {
        // The remainder of nowMs modulo 2000 gives the phase within the period, and dividing by
        // 2000 and multiplying by 2π turns it into an angle for a sine wave, which is then mapped
        // from -1..1 into 0..1; at 500 ms the angle is π/2, so the pulse is 1.0. The 2000 here is
        // a literal and does not follow PULSE_PERIOD_MS.
        return 0.5F + 0.5F * Mth.m_14031_(((nowMs % 2000L) / 2000.0F) * 6.2831855F);
    }

    /* ---- FLOATING FRAGMENT ---- */
    /** Resting lift of the crystal above its base position, in pixels. */
    public static final float LIFT_PIXELS = 3.0F;
    /** Idle spin in degrees per second. */
    public static final float SPIN_DEGREES_PER_SECOND = 24.0F;
    /** Bobbing amplitude in pixels. */
    public static final float BOB_PIXELS = 1.5F;
    /** Cycle length of the up and down bob, in seconds. */
    public static final float BOB_PERIOD_SECONDS = 3.2F;
    /** Pulse period. @see #pulse(long) */
    public static final long PULSE_PERIOD_MS = 2000L;
    /** How far the brightness swings with the pulse. */
    public static final float PULSE_DEPTH = 0.25F;

    /* ---- CRYSTAL CORE ---- */
    public static final float CRYSTAL_ALPHA = 0.72F;
    public static final float CRYSTAL_WHITE_MIX = 0.12F;

    /* Crystal layout, in pixels. */
    /** Half height of the crystal. */
    public static final float CRYSTAL_HALF_HEIGHT_PIXELS = 9.0F;
    /** Size of one pixel in blocks. */
    private static final float PIXEL = 0.0625F;
    /** The crystal's base vertical centre, before lift, bob and charge. */
    private static final float CRYSTAL_CENTRE_PIXELS = 8.0F;
    /** Scale of the core crystal relative to the outer crystal. */
    public static final float CORE_SCALE = 0.5F;
    public static final float CORE_WHITE_MIX = 0.35F;
    public static final float CORE_BRIGHTNESS = 0.85F;
    /** Core spin relative to the crystal spin; negative turns it the other way. */
    public static final float CORE_SPIN_TIMES_CRYSTAL = -2.0F;

    /* ---- THE SHELLS ---- */
    public static final int SHELL_COUNT = 2;
    /** How far each shell grows past the crystal, as a fraction of its size. */
    public static final float SHELL_STEP = 0.14F;
    public static final float SHELL_BRIGHTNESS = 0.20F;
    public static final float SHELL_WHITE_MIX = 0.35F;
    /** Breathing of the shells, as a fraction of the crystal size. */
    public static final float SHELL_BREATH = 0.04F;
    /** Swirl pattern on the shells. */
    public static final float SWIRL_STRENGTH = 0.5F;
    public static final float SWIRL_SPEED = 0.4F;
    public static final float SWIRL_SCALE = 1.0F;
    public static final float SWIRL_WHITE_MIX = 0.7F;

    /* ---- HALOS ---- */
    /** Glow size in blocks. */
    public static final float GLOW_SIZE_BLOCKS = 1.7F;
    public static final float GLOW_BRIGHTNESS = 0.24F;
    /** How much the glow swells and fades with the pulse. */
    public static final float GLOW_PULSE = 0.15F;
    /** Ground pool beneath the pylon. */
    public static final float POOL_RADIUS_BLOCKS = 1.3F;
    public static final float POOL_BRIGHTNESS = 0.24F;
    public static final float POOL_PULSE = 0.3F;

    /* ---- BEAM ---- */
    public static final float BEAM_HEIGHT_BLOCKS = 4.0F;
    /** Beam width in pixels. */
    public static final float BEAM_WIDTH_PIXELS = 7.0F;
    public static final float BEAM_BRIGHTNESS = 0.30F;
    /** Fade exponent along the beam. */
    public static final float BEAM_FADE = 1.6F;
    /** Stripes drifting up the beam, in blocks per second. */
    public static final float BEAM_STRIPE_BLOCKS_PER_SECOND = 1.2F;
    public static final float BEAM_WHITE_MIX = 0.8F;

    /* ---- SHARD PARTICLES ---- */
    public static final int SHARD_COUNT = 2;
    /** How far a shard orbits from the pylon centre, in blocks. */
    public static final float SHARD_ORBIT_BLOCKS = 0.62F;
    /** Shard orbit speed. */
    public static final float SHARD_DEGREES_PER_SECOND = 70.0F;
    public static final float SHARD_PIXELS = 2.0F;
    public static final float SHARD_BOB_PIXELS = 1.5F;
    public static final float SHARD_WHITE_MIX = 0.7F;

    /* ---- CHARGE AND SHATTER ---- */
    public static final long CHARGE_MS = 380L;
    /** Spins of the crystal during the charge. */
    public static final float CHARGE_SPIN_TIMES = 8.0F;
    /** Extra lift at the end of the charge, in pixels. */
    public static final float CHARGE_RISE_PIXELS = 3.0F;
    public static final float CHARGE_GLOW = 0.8F;
    /** Flash length after the charge. */
    public static final long FLASH_MS = 220L;
    /** Flash size, in blocks. */
    public static final float FLASH_SIZE_BLOCKS = 2.4F;
    /** Afterglow length. */
    public static final long AFTERGLOW_MS = 700L;
    /** Ember length. */
    public static final long EMBER_MS = 4000L;

    /** Alpha multiplier for glows drawn with the shader. */
    public static final float SHADER_GLOW_ALPHA_GAIN = 2.5F;

    /** Distance up to which full detail is drawn, in blocks. */
    public static final double FULL_DETAIL_DISTANCE_BLOCKS = 24.0;

    /** Highest point of the crystal, measured from the block's floor in blocks: centre with lift, full bob and
     * full charge rise, plus the half height. */
    public static final double CRYSTAL_TOP_BLOCKS = (CRYSTAL_CENTRE_PIXELS + LIFT_PIXELS + BOB_PIXELS + CHARGE_RISE_PIXELS
            + CRYSTAL_HALF_HEIGHT_PIXELS) * PIXEL;

    /**
     * The crystal's current yaw in degrees: the idle spin, plus an accelerating extra turn while charging.
     */
    public static float crystalYawDegrees(long nowMs, long useElapsedMs)
    {
        // The idle spin is proportional to wall time: at 10 s it is 240 degrees before the final
        // wrap.
        double yaw = seconds(nowMs) * SPIN_DEGREES_PER_SECOND;
        // The extra turn is added only inside the charge window, so before the charge and after it
        // ends the yaw is the idle spin alone.
        if (isCharging(useElapsedMs))
        {
            // Extra turn grows with the square of the charge time.
            double t = useElapsedMs / 1000.0;
            // At the last charging millisecond, t is about 0.38 s, giving 192 × 0.1444 / 0.76 ≈
            // 36.5 degrees of extra turn.
            yaw += 192.0 * t * t / 0.76;
        }
        // The wrap happens in double before the cast, so a large clock value does not lose float
        // precision in the angle.
        return (float) (yaw % 360.0);
    }

    public static boolean isCharging(long useElapsedMs)
    {
        // The window is half open, [0, CHARGE_MS): a negative elapsed time means no charge is
        // running, and exactly 380 ms already counts as finished.
        return useElapsedMs >= 0 && useElapsedMs < CHARGE_MS;
    }

    /** 0 to 1 across the whole charge. */
    public static float chargeShare(long useElapsedMs)
    {
        // The share is clamped, so 190 ms gives 0.5, negative times give 0 and anything past the
        // charge gives 1.
        return Mth.m_14036_(useElapsedMs / (float) CHARGE_MS, 0.0F, 1.0F);
    }

    /** Time since the charge ended, negative while it is still running. */
    public static long msSinceShatter(long useElapsedMs)
    {
        // For example, 500 ms of use is 120 ms into the shatter, which is still inside the 220 ms
        // flash.
        return useElapsedMs - CHARGE_MS;
    }

    /**
     * Y of the crystal centre in blocks, bob and charge included.
     */
    public static double crystalCentreY(long nowMs, float chargeShare)
    {
        // The bob repeats every BOB_PERIOD_SECONDS: at 0.8 s the angle is π/2 and the offset peaks
        // at 1.5 pixels.
        double bob = BOB_PIXELS * Math.sin((6.2831855F * seconds(nowMs)) / BOB_PERIOD_SECONDS);
        // All terms are summed in pixels and then scaled to blocks by PIXEL. At rest with no bob
        // and no charge the centre is (8 + 3) × 0.0625 = 0.6875 blocks. With full bob and full
        // charge it is 15.5 pixels, which plus the 9 pixel half height gives CRYSTAL_TOP_BLOCKS.
        return (CRYSTAL_CENTRE_PIXELS + LIFT_PIXELS + bob + chargeShare * CHARGE_RISE_PIXELS) * PIXEL;
    }
}
