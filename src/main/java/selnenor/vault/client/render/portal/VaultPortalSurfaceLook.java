package selnenor.vault.client.render.portal;

import com.mojang.blaze3d.platform.NativeImage;

import selnenor.vault.VaultMod;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The look of a filled Vault portal surface, painted texel by texel: a tinted base layer from the
 * portal texture, with swirl, electric edge, fill rim, flash and glint light added on top.
 */
@OnlyIn(Dist.CLIENT)
public final class VaultPortalSurfaceLook {

    /** Texels per block; each portal texture frame is sampled at this resolution. */
    public static final int TEXELS_PER_BLOCK = 8;

    /** How far the base layer is mixed from the darkened tint toward the textured tint. */
    static final double BASE_MIX = 0.35;

    static final double DEPTH_DARK = 0.5;

    /** Alpha of every painted texel; the glow is divided by it. */
    static final double DEPTH_ALPHA = 0.86;

    /** Speed, scale, twist, contrast and strength of the two swirl layers. */
    static final double SWIRL_A_SPEED = -0.5;
    static final double SWIRL_A_SCALE = 1.8;
    static final double SWIRL_A_TWIST = 0.6;
    static final double SWIRL_A_CONTRAST = 1.8;
    static final double SWIRL_A_STRENGTH = 0.55;
    static final double SWIRL_B_SPEED = -0.8;
    static final double SWIRL_B_SCALE = 1.9;
    static final double SWIRL_B_TWIST = -0.7;
    static final double SWIRL_B_CONTRAST = 1.4;
    static final double SWIRL_B_STRENGTH = 0.32;

    /** Electric-edge geometry: edge width, charge strength, and the quantised flicker. */
    static final double EDGE_WIDTH = 0.11;
    static final double EDGE_STRENGTH = 0.65;
    static final double EDGE_FLICKER = 0.15;

    /** How far the hue wanders, and how fast the wave moves. */
    static final double SHIFT_AMOUNT = 0.22;
    static final double SHIFT_SPEED = 0.6;

    /** Height of the rim light under the fill line, and the fill line's ripple height. */
    static final double FILL_RIM_HEIGHT = 0.12;
    static final double FILL_RIPPLE = 0.06;

    /** Wave numbers of the hue wave across the radius and up the surface. */
    private static final double SHIFT_RADIUS_WAVE = 1.7;
    private static final double SHIFT_HEIGHT_WAVE = 0.6;

    /** Wave number and speed of the fill line's ripple. */
    private static final double RIPPLE_ALONG_WAVE = 7.0;
    private static final double RIPPLE_SPEED = 9.0;

    /** Edge charge quantisation: independent flicker steps per second. */
    private static final double FLICKER_STEPS_PER_SECOND = 6.0;

    /** Glint re-roll rate: independent coin flips per second. */
    private static final double GLINT_STEPS_PER_SECOND = 3.0;

    /** Levels the edge charge is quantised into: electric snaps, not fades. */
    private static final double EDGE_LEVELS = 4.0;

    /** How far the light colour is mixed toward white. */
    static final double LIGHT_WHITE_SHARE = 0.35;

    /** The rim light's brightness. */
    static final double RIM_BRIGHTNESS = 1.4;

    /** Glint chance per texel and step, per unit strength. */
    static final double GLINT_CHANCE_PER_STRENGTH = 0.0060;

    /** The glint's colour: a pale gold spark. */
    private static final double GLINT_RED = 1.0;
    private static final double GLINT_GREEN = 0.95;
    private static final double GLINT_BLUE = 0.75;

    /**
     * One frame's inputs.
     *
     * @param widthBlocks   the surface's horizontal extent
     * @param heightBlocks  the surface's vertical extent
     * @param timeSeconds   the clock in seconds, drives the hue wave, the ripple and the swirl
     * @param portalFrame   the frame of the portal texture supplying the colour, from {@link #portalFrame}
     * @param tintRgb       r,g,b packed tint
     * @param fill          fill fraction; at 1.0 or more the surface is full, without ripple or rim
     * @param flash         extra light added over the whole surface
     * @param pulse         brightens the swirl
     * @param glintStrength strength of the glints, zero draws none
     * @param depthDark     how far the base layer is darkened
     */
    public record Paint(double widthBlocks, double heightBlocks, double timeSeconds,
                        int portalFrame, int tintRgb,
                        double fill, double flash, double pulse,
                        double glintStrength, double depthDark) {}

    private VaultPortalSurfaceLook() {
    }

    /**
     * Paints the surface into {@code argbOut}, row major, row zero the bottom of the field:
     * {@code texelsWide * texelsHigh} texels, zero where unfilled.
     */
    public static void paint(Paint paint, int[] argbOut, int texelsWide, int texelsHigh) {
        int[] strip = portalStrip();
        double tintRed = (paint.tintRgb() >> 16 & 0xff) / 255.0;
        double tintGreen = (paint.tintRgb() >> 8 & 0xff) / 255.0;
        double tintBlue = (paint.tintRgb() & 0xff) / 255.0;
        double width = paint.widthBlocks();
        double height = paint.heightBlocks();
        double time = paint.timeSeconds();
        double centreAlong = width / 2.0;
        double centreUp = height / 2.0;
        double[] shifted = new double[3];

        for (int texelUp = 0; texelUp < texelsHigh; texelUp++) {
            // Texel centres: row 0 sits 0.0625 blocks up.
            double up = (texelUp + 0.5) / TEXELS_PER_BLOCK;
            for (int texelAlong = 0; texelAlong < texelsWide; texelAlong++) {
                double along = (texelAlong + 0.5) / TEXELS_PER_BLOCK;
                // The fill line, rippling while the surface is still filling.
                double fillLine = paint.fill() * height
                        + (paint.fill() < 1.0
                        ? Math.sin(along * 7.0 + time * 9.0) * 0.06 : 0.0);
                int index = texelUp * texelsWide + texelAlong;
                // Unfilled texels are written as zero, so a reused buffer holds nothing from an
                // earlier frame. At fill 0 the ripple peaks at 0.06, below row zero's centre at
                // 0.0625, so nothing is painted.
                if (up > fillLine) {
                    argbOut[index] = 0;
                    continue;
                }
                double offsetAlong = along - centreAlong;
                double offsetUp = up - centreUp;
                double radius = Math.sqrt(offsetAlong * offsetAlong + offsetUp * offsetUp);
                // The hue wanders in a wave moving through the portal rather than a flat tint.
                double shift = Math.sin(time * SHIFT_SPEED + radius * SHIFT_RADIUS_WAVE
                        + up * SHIFT_HEIGHT_WAVE) * SHIFT_AMOUNT;
                // The shift stays within ±0.22 radians. The result lands in the shared array and
                // is read at once, so no array is made per texel.
                hueRotate(tintRed, tintGreen, tintBlue, shift, shifted);
                double red = shifted[0];
                double green = shifted[1];
                double blue = shifted[2];
                // Distance to the nearest edge of the surface.
                double edgeDistance = Math.min(Math.min(along, width - along),
                        Math.min(up, height - up));
                // A rim of light just under the fill line while the surface is filling.
                double rim = paint.fill() < 1.0 && fillLine - up < 0.12 ? 1.0 : 0.0;

                // The portal texture's texel for this frame, rows flipped so row zero is the bottom.
                int stripRgb = strip[(paint.portalFrame() * TEXELS_PER_BLOCK
                        + (TEXELS_PER_BLOCK - 1 - texelUp % TEXELS_PER_BLOCK)) * TEXELS_PER_BLOCK
                        + texelAlong % TEXELS_PER_BLOCK];
                // The texture repeats every block, so texel 11 uses column 3. portalFrame must lie
                // in 0..31, as portalFrame gives, or the index leaves the strip.
                double baseRed = (stripRgb >> 16 & 0xff) / 255.0;
                double baseGreen = (stripRgb >> 8 & 0xff) / 255.0;
                double baseBlue = (stripRgb & 0xff) / 255.0;
                // With depthDark 0.5, a tint channel of 1.0 and a texture value of 0.8, the layer
                // is 0.5 + 0.35 × (0.8 − 0.5) = 0.605.
                double depthShare = 1.0 - paint.depthDark();
                // The base layer: the darkened tint mixed toward the textured tint.
                double layerRed = Mth.m_14139_(BASE_MIX,
                        red * depthShare, baseRed * red);
                double layerGreen = Mth.m_14139_(BASE_MIX,
                        green * depthShare, baseGreen * green);
                double layerBlue = Mth.m_14139_(BASE_MIX,
                        blue * depthShare, baseBlue * blue);
                // Two swirl layers, the second mirrored vertically.
                double swirlA = swirl(offsetAlong, offsetUp, radius, time,
                        SWIRL_A_SPEED, SWIRL_A_SCALE, SWIRL_A_TWIST, SWIRL_A_CONTRAST)
                        * SWIRL_A_STRENGTH;
                // Negating the vertical offset mirrors the layer while leaving the radius
                // unchanged.
                double swirlB = swirl(offsetAlong, -offsetUp, radius, time,
                        SWIRL_B_SPEED, SWIRL_B_SCALE, SWIRL_B_TWIST, SWIRL_B_CONTRAST)
                        * SWIRL_B_STRENGTH;
                // Pulses brighten the swirl.
                double swirlGlow = (swirlA + swirlB) * (1.0 + paint.pulse());
                // The light colour: the tint mixed toward white.
                double lightRed = Mth.m_14139_(0.35, red, 1.0);
                double lightGreen = Mth.m_14139_(0.35, green, 1.0);
                double lightBlue = Mth.m_14139_(0.35, blue, 1.0);

                // The edge charge: quantised, with a flicker re-rolled only on its steps.
                double flicker = 1.0 + (hash(texelAlong, texelUp,
                        Math.floor(time * FLICKER_STEPS_PER_SECOND)) - 0.5) * EDGE_FLICKER;
                // Zero distance gives 1.0, and anything at 0.11 blocks or further gives 0. The
                // outermost texel centre, at 0.0625, gives floor(0.399 × 4) / 4 = 0.25. The next
                // ring, at 0.1875, gets none.
                double edgeSteps = Math.floor((1.0 - smoothstep(EDGE_WIDTH, edgeDistance))
                        * EDGE_LEVELS) / EDGE_LEVELS;
                // The flicker lies in [0.925, 1.075) and changes six times a second.
                double edge = edgeSteps * EDGE_STRENGTH * flicker;
                // The glint: random texels lighting up, re-rolled on its own steps.
                double glint = paint.glintStrength() > 0.0
                        && hash(texelAlong, texelUp, Math.floor(time * GLINT_STEPS_PER_SECOND))
                        >= 1.0 - GLINT_CHANCE_PER_STRENGTH * paint.glintStrength()
                        ? paint.glintStrength() : 0.0;

                // The glow: swirl, edge, rim, flash and glint light, added together.
                double lightAmount = edge + rim * RIM_BRIGHTNESS + paint.flash();
                double glowRed = red * swirlGlow + lightRed * lightAmount
                        + GLINT_RED * glint;
                double glowGreen = green * swirlGlow + lightGreen * lightAmount
                        + GLINT_GREEN * glint;
                double glowBlue = blue * swirlGlow + lightBlue * lightAmount
                        + GLINT_BLUE * glint;

                // Every texel has the same alpha; the glow is divided by it before clamping.
                int outRed = channel(layerRed + glowRed / DEPTH_ALPHA);
                int outGreen = channel(layerGreen + glowGreen / DEPTH_ALPHA);
                int outBlue = channel(layerBlue + glowBlue / DEPTH_ALPHA);
                // The alpha byte is round(0.86 × 255) = 219.
                argbOut[index] = channel(DEPTH_ALPHA) << 24
                        | outRed << 16 | outGreen << 8 | outBlue;
            }
        }
    }

    /**
     * The portal texture frame for a tick count, wrapping over the texture's frames.
     */
    public static int portalFrame(double ticks) {
        // floorMod keeps negative ticks in range: tick -1 maps to frame 31, and tick 33.7 to frame
        // 1.
        return Math.floorMod((int) Math.floor(ticks), PORTAL_STRIP_FRAMES);
    }

    /**
     * Out-of-range values clamp to 0 or 255, and 0.5 rounds to 128.
     */
    private static int channel(double value) {
        return (int) Math.round(Mth.m_14008_(value, 0.0, 1.0) * 255.0);
    }

    /**
     * Argument order is (edge, value), and the ramp starts at zero. The 0.001 floor keeps a zero
     * edge from dividing by zero.
     */
    private static double smoothstep(double edge, double value) {
        double share = Mth.m_14008_(value / Math.max(edge, 0.001), 0.0, 1.0);
        return share * share * (3.0 - 2.0 * share);
    }

    /**
     * The swirl texture rotated, scaled and sampled with wrap, raised to a contrast exponent
     * so dark pockets open between light lanes.
     */
    private static double swirl(double offsetAlong, double offsetUp, double radius, double time,
                                double speed, double scale, double twist, double contrast) {
        double angle = time * speed + radius * twist;
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double turnedAlong = (cos * offsetAlong - sin * offsetUp) / scale;
        double turnedUp = (sin * offsetAlong + cos * offsetUp) / scale;
        // The turned offset is halved, so one repeat of the swirl texture spans 2 × scale blocks,
        // 3.6 blocks for layer A.
        int column = wrap(turnedAlong * 0.5 + 0.5);
        int row = wrap(turnedUp * 0.5 + 0.5);
        // A contrast above 1 deepens mid values: 0.5 raised to 1.8 is about 0.287.
        return Math.pow(SWIRL[row * SWIRL_SIZE + column], contrast);
    }

    private static int wrap(double textureCoordinate) {
        double fraction = textureCoordinate - Math.floor(textureCoordinate);
        // The fraction of a tiny negative coordinate can round to exactly 1.0. The cap keeps the
        // column at 63 rather than 64.
        return Math.min(SWIRL_SIZE - 1, (int) (fraction * SWIRL_SIZE));
    }

    /**
     * A pseudo-random value in [0, 1) for a texel and a step, so the value holds between steps.
     */
    private static double hash(double texelAlong, double texelUp, double step) {
        // Deterministic: the same texel and step always give the same value, which is what holds
        // flicker and glints steady between steps.
        double first = fraction((texelAlong + step) * 123.34);
        double second = fraction((texelUp + step) * 456.21);
        double dot = first * (first + 45.32) + second * (second + 45.32);
        first += dot;
        second += dot;
        return fraction(first * second);
    }

    private static double fraction(double value) {
        return value - Math.floor(value);
    }

    /** Rotates the hue about the greyscale axis (the YIQ technique), clamped to unit range. */
    private static void hueRotate(double red, double green, double blue,
                                  double angle, double[] out) {
        double luma = 0.299 * red + 0.587 * green + 0.114 * blue;
        double inPhase = 0.596 * red - 0.274 * green - 0.322 * blue;
        double quadrature = 0.211 * red - 0.523 * green + 0.312 * blue;
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double turnedInPhase = cos * inPhase - sin * quadrature;
        double turnedQuadrature = sin * inPhase + cos * quadrature;
        out[0] = Mth.m_14008_(luma + 0.956 * turnedInPhase + 0.621 * turnedQuadrature, 0.0, 1.0);
        out[1] = Mth.m_14008_(luma - 0.272 * turnedInPhase - 0.647 * turnedQuadrature, 0.0, 1.0);
        out[2] = Mth.m_14008_(luma - 1.106 * turnedInPhase + 1.703 * turnedQuadrature, 0.0, 1.0);
    }

    // -- The portal texture's frames --------

    /** The square frames stacked in the portal texture. */
    private static final int PORTAL_STRIP_FRAMES = 32;

    private static final ResourceLocation PORTAL_STRIP =
            VaultMod.id("textures/block/portal/rainbow.png");

    /**
     * Read on the first paint and kept for the class's lifetime. A failed read leaves it null, so
     * the next paint tries again.
     */
    private static int[] portalStripRgb;

    private static int[] portalStrip() {
        if (portalStripRgb == null) {
            portalStripRgb = readPortalStrip();
        }
        return portalStripRgb;
    }

    private static int[] readPortalStrip() {
        try {
            // A missing or unreadable texture surfaces as an IllegalStateException from paint,
            // before any texel is written.
            Resource resource = Minecraft.m_91087_().m_91098_().m_142591_(PORTAL_STRIP);
            try (NativeImage image = NativeImage.m_85058_(resource.m_6679_())) {
                int frameHeight = image.m_84982_();
                // Frames are square, so the frame size comes from the image width and the height
                // must hold all 32 stacked frames. A 16-wide texture needs at least 512 rows.
                if (image.m_85084_() < frameHeight * PORTAL_STRIP_FRAMES) {
                    throw new IllegalStateException("The portal texture " + PORTAL_STRIP
                            + " needs " + PORTAL_STRIP_FRAMES + " square frames, it is "
                            + image.m_84982_() + " x " + image.m_85084_());
                }

                int[] rgb = new int[PORTAL_STRIP_FRAMES * TEXELS_PER_BLOCK
                        * TEXELS_PER_BLOCK];
                for (int frame = 0; frame < PORTAL_STRIP_FRAMES; frame++) {
                    for (int row = 0; row < TEXELS_PER_BLOCK; row++) {
                        for (int column = 0; column < TEXELS_PER_BLOCK; column++) {
                            // Nearest-texel sampling. With 16-pixel frames, column 3 reads source
                            // pixel 6, and frame 2 row 3 reads source row 38.
                            int sourceX = column * frameHeight / TEXELS_PER_BLOCK;
                            int sourceY = frame * frameHeight + row * frameHeight / TEXELS_PER_BLOCK;
                            // NativeImage hands back ABGR. The red and blue bytes are swapped into
                            // RGB, and alpha is dropped.
                            int abgr = image.m_84985_(sourceX, sourceY);
                            rgb[(frame * TEXELS_PER_BLOCK + row) * TEXELS_PER_BLOCK + column]
                                    = (abgr & 0xff) << 16
                                    | (abgr >> 8 & 0xff) << 8
                                    | abgr >> 16 & 0xff;
                        }
                    }
                }
                return rgb;
            } finally {
                // Runs after the image's own try-with-resources has closed it, and also when
                // decoding throws.
                resource.close();
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read the portal texture " + PORTAL_STRIP,
                    exception);
        }
    }

    // -- The swirl lattice: a fixed seeded grid, smoothly interpolated, in two octaves,
    //    tent-folded into ridges, then quantised.

    private static final int SWIRL_SIZE = 64;

    /** Side length of the seeded lattice. */
    private static final int SWIRL_LATTICE_GRID = 8;

    /** Seed of the swirl lattice. */
    private static final long SWIRL_SEED = 9001L;

    private static final long PARK_MILLER_MULTIPLIER = 16807L;
    private static final long PARK_MILLER_MODULUS = 2147483647L;

    /**
     * Built at class initialisation. The sizes and seed it reads are compile-time constants, so
     * declaration order does not matter.
     */
    private static final float[] SWIRL = buildSwirl();

    private static float[] buildSwirl() {
        // Park–Miller: a seeded generator, so one seed is one swirl.
        long[] seed = {SWIRL_SEED};
        double[] lattice = new double[SWIRL_LATTICE_GRID * SWIRL_LATTICE_GRID];
        for (int index = 0; index < lattice.length; index++) {
            // The seed stays below 2^31, so the product fits easily in a long. The first value is
            // 151279807, giving a lattice value of about 0.0704.
            seed[0] = seed[0] * PARK_MILLER_MULTIPLIER % PARK_MILLER_MODULUS;
            lattice[index] = seed[0] / (double) PARK_MILLER_MODULUS;
        }

        float[] swirl = new float[SWIRL_SIZE * SWIRL_SIZE];
        for (int row = 0; row < SWIRL_SIZE; row++) {
            for (int column = 0; column < SWIRL_SIZE; column++) {
                // The octave weights sum to 1, so the value and the ridge stay within [0, 1]. The
                // clamp only absorbs rounding.
                double value = 0.65 * latticeSample(lattice, column, row, 4)
                        + 0.35 * latticeSample(lattice, column, row, 8);
                // The tent fold: (1 - |2v - 1|) turns the smooth lattice into ridges
                double ridge = 1.0 - Math.abs(value * 2.0 - 1.0);
                // Quantised to 256 levels.
                swirl[row * SWIRL_SIZE + column] =
                        Math.round(Mth.m_14008_(ridge, 0.0, 1.0) * 255.0) / 255.0f;
            }
        }
        return swirl;
    }

    private static double latticeSample(double[] lattice, int column, int row, int cells) {
        // cells must divide 8: the 4-cell octave takes every second lattice point, and the 8-cell
        // octave takes all of them.
        int scale = SWIRL_LATTICE_GRID / cells;
        // With 4 cells, column 20 lands at 1.25, a quarter of the way into cell 1.
        double gridX = column * (double) cells / SWIRL_SIZE;
        double gridY = row * (double) cells / SWIRL_SIZE;
        int cellX = (int) Math.floor(gridX);
        int cellY = (int) Math.floor(gridY);
        double fadeX = smooth(gridX - cellX);
        double fadeY = smooth(gridY - cellY);
        double top = Mth.m_14139_(fadeX,
                lattice(lattice, cellX, cellY, cells, scale),
                lattice(lattice, cellX + 1, cellY, cells, scale));
        double bottom = Mth.m_14139_(fadeX,
                lattice(lattice, cellX, cellY + 1, cells, scale),
                lattice(lattice, cellX + 1, cellY + 1, cells, scale));
        return Mth.m_14139_(fadeY, top, bottom);
    }

    private static double lattice(double[] lattice, int cellX, int cellY, int cells, int scale) {
        // Periodic: the cell field wraps at every octave's period
        return lattice[cellY % cells * scale % SWIRL_LATTICE_GRID * SWIRL_LATTICE_GRID
                + cellX % cells * scale % SWIRL_LATTICE_GRID];
    }

    /**
     * A fade with zero slope at 0 and 1, so cell seams show no creases.
     */
    private static double smooth(double share) {
        return share * share * (3.0 - 2.0 * share);
    }
}
