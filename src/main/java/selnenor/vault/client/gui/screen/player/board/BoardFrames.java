/*
 * Produces square ARGB pixel arrays for skill board frames and for effects drawn from existing
 * sprites. A frame comes from one of three sources. The first is grayscale artwork, whose grey
 * levels are mapped to GreyRole rungs and then to a Metal's colours. The second is a hand-drawn
 * PNG loaded through the resource manager, with an optional _tint mask. The third is a ring stack
 * built by generate, which labels each pixel inside a Shape by its orthogonal step distance from
 * the outside and colours it by that depth. The OrGenerated entry points fall back to generate
 * whenever artwork is absent or rejected. All arrays are row-major, indexed y * width + x, with
 * alpha in the top byte.
 */
package selnenor.vault.client.gui.screen.player.board;

import com.mojang.blaze3d.platform.NativeImage;

import selnenor.vault.VaultMod;
import selnenor.vault.client.util.color.ColorUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;

/**
 * Builds the skill board's icon frames: either repainted from grayscale artwork through a
 * {@link GreyRole role palette}, or generated as a stack of rings shaded with a
 * {@link Metal outline + ramp}.
 */
public final class BoardFrames {

    /**
     * Ring labelling passes (0 = outside the shape, 1 = outline, {@code 2..rim}
     * = rim ring outward->inward, {@code rim + 1} = lip, further = face).
     */
    private static final int DEPTH_PASSES = 6;

    /**
     * Marks a pixel that is inside the shape but not yet labelled. It has to stay above every
     * depth a pass can assign, which is at most DEPTH_PASSES. Pixels still holding it after the
     * passes fall through to the face branch in generate.
     */
    private static final int UNSET_DEPTH = 99;

    /** Tooth count around a rim. */
    private static final float CORE_TEETH = 28f;

    private static final int WHITE = 0xFFFFFF;

    private static final int BLACK = 0x000000;

    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private BoardFrames() {
    }

    /**
     * Chooses the inside test used by isInsideShape; every test measures from the pixel's centre
     * relative to the image centre.
     */
    public enum Shape {
        CIRCLE,
        OCTAGON,
        STAR,
        CUT_SQUARE,
        PYRAMID
    }

    public enum RimPattern {
        /** Plain rim: every rim ring is the rim gradient and nothing more. */
        PLAIN,
        /** Teeth cut along the first rim ring. */
        TEETH,
        /** Horizontal stripes along the first rim ring. */
        STRIPES
    }

    /**
     * size is the side of the square output in pixels. Depths 2 through rimDepth are painted as
     * rim, rimDepth + 1 as the lip, and anything deeper as face, so a rimDepth below 2 leaves no
     * rim ring at all.
     */
    public record FrameSpec(Shape shape, int size, int rimDepth, RimPattern rimPattern) {
    }

    /** An outline, a five-step ramp, and lip and face colours. */
    public record Metal(int outline, int highlightBright, int highlight, int middle, int shade, int deep, int lip,
            int face) {
    }

    /**
     * The rungs are declared in ascending grey order, which repaintGrayscaleBlended relies on when
     * it walks values() to find the rungs on either side of a grey.
     */
    public enum GreyRole {
        OUTLINE(0x07),
        FACE(0x40),
        DEEP(0x44),
        SHADE(0x6E),
        LIP(0x8E),
        MIDDLE(0xB0),
        HIGHLIGHT(0xD3),
        HIGHLIGHT_BRIGHT(0xF4);

        /**
         * Cached once so that nearest does not copy the values() array for every pixel.
         */
        private static final GreyRole[] ROLES = values();

        private final int grey;

        GreyRole(int grey) {
            this.grey = grey;
        }

        public int grey() {
            return this.grey;
        }

        /** The rung nearest to a pixel grey level. */
        public static GreyRole nearest(int grey) {
            // Starts from OUTLINE and replaces only on a strictly smaller distance, so a grey
            // halfway between two rungs keeps the darker one: 0x42 is 2 from both FACE (0x40) and
            // DEEP (0x44) and maps to FACE.
            GreyRole nearest = OUTLINE;
            for (GreyRole role : ROLES) {
                if (Math.abs(role.grey - grey) < Math.abs(nearest.grey - grey)) {
                    nearest = role;
                }
            }
            return nearest;
        }
    }

    /**
     * Pixels for a frame: the grayscale artwork repainted onto this metal and
     * these face and lip colours, or a generated ring stack when there is none.
     */
    public static int[] grayscaleOrGenerated(Optional<int[]> grayscalePixels, FrameSpec spec, Metal metal, int faceRgb, int lipRgb) {
        // The grayscale array must hold spec.size() columns per row, since the repaint takes index
        // / size as the row; the generated stack is used only when the Optional is empty.
        return grayscalePixels
                .map(grayscale -> repaintGrayscale(grayscale, spec.size(), metal, faceRgb, lipRgb))
                .orElseGet(() -> generate(spec, metal, faceRgb, lipRgb));
    }

    /**
     * {@link #grayscaleOrGenerated}, except that greys between the SHADE and HIGHLIGHT
     * rungs which match no rung exactly are shaded from the lip colour instead.
     */
    public static int[] lipShadedOrGenerated(Optional<int[]> grayscalePixels, FrameSpec spec, Metal metal, int faceRgb, int lipRgb) {
        // Falls back to the same generated ring stack as grayscaleOrGenerated when no artwork is
        // given.
        return grayscalePixels
                .map(grayscale -> repaintGrayscaleWithLipShades(grayscale, spec.size(), metal, faceRgb, lipRgb))
                .orElseGet(() -> generate(spec, metal, faceRgb, lipRgb));
    }

    /**
     * Runs the plain repaint first, then overwrites only the off-rung greys strictly between SHADE
     * (0x6E) and HIGHLIGHT (0xD3); exact rung matches and every grey outside that band keep their
     * repainted colour.
     */
    private static int[] repaintGrayscaleWithLipShades(int[] grayscale, int size, Metal metal, int faceRgb, int lipRgb) {
        int[] pixels = repaintGrayscale(grayscale, size, metal, faceRgb, lipRgb);
        for (int index = 0; index < grayscale.length; index++) {
            int alpha = grayscale[index] >>> 24;
            if (alpha == 0) {
                continue;
            }
            int grey = (((grayscale[index] >> 16) & 0xFF) + ((grayscale[index] >> 8) & 0xFF) + (grayscale[index] & 0xFF)) / 3;
            // A grey equal to a rung, such as LIP's 142 itself, is skipped even inside the band.
            if (grey > GreyRole.SHADE.grey() && grey < GreyRole.HIGHLIGHT.grey() && GreyRole.nearest(grey).grey() != grey) {
                int lip = GreyRole.LIP.grey();
                // A grey above LIP is mixed toward white by its distance to 255, and one below
                // toward black by its distance to 0. Grey 150 gives (150 - 142) / 113, about 0.07
                // toward white; grey 120 gives (142 - 120) / 142, about 0.15 toward black.
                int shaded = grey > lip
                        ? ColorUtil.mixRgb(lipRgb, WHITE, (grey - lip) / (float) (255 - lip))
                        : ColorUtil.mixRgb(lipRgb, BLACK, (lip - grey) / (float) lip);
                pixels[index] = (alpha << 24) | shaded;
            }
        }
        return pixels;
    }

    private static int[] repaintGrayscale(int[] grayscale, int size, Metal metal, int faceRgb, int lipRgb) {
        int[] pixels = new int[grayscale.length];
        for (int index = 0; index < grayscale.length; index++) {
            int alpha = grayscale[index] >>> 24;
            // Fully transparent source pixels are left as 0, so the output is transparent exactly
            // where the artwork is.
            if (alpha == 0) {
                continue;
            }
            // The grey is the integer mean of the three channels, so any hue in the artwork is
            // discarded: (0x40 + 0x40 + 0x41) / 3 = 64, which lands on FACE.
            int grey = (((grayscale[index] >> 16) & 0xFF) + ((grayscale[index] >> 8) & 0xFF) + (grayscale[index] & 0xFF)) / 3;
            GreyRole role = GreyRole.nearest(grey);
            // The source alpha is kept and only the RGB is replaced; the row index / size feeds
            // the face lighting, with size also serving as the height.
            pixels[index] = (alpha << 24) | roleRgb(role, metal, faceRgb, lipRgb, index / size, size);
        }
        return pixels;
    }

    /**
     * The same repaint as {@link #grayscaleOrGenerated}, but the two nearest palette
     * rungs are blended by how far the grey sits between them.
     */
    public static int[] repaintGrayscaleBlended(int[] grayscale, int width, Metal metal, int faceRgb, int lipRgb) {
        // The height is inferred from the array length and is used only for the face lighting.
        int height = grayscale.length / width;
        GreyRole[] roles = GreyRole.values();
        int[] pixels = new int[grayscale.length];
        for (int index = 0; index < grayscale.length; index++) {
            int alpha = grayscale[index] >>> 24;
            if (alpha == 0) {
                continue;
            }
            int grey = (((grayscale[index] >> 16) & 0xFF) + ((grayscale[index] >> 8) & 0xFF) + (grayscale[index] & 0xFF)) / 3;

            // These defaults cover greys outside the rung range: below 0x07 both ends stay
            // OUTLINE, and above 0xF4 both stay HIGHLIGHT_BRIGHT, so no blend happens there.
            GreyRole below = roles[0];
            GreyRole above = roles[roles.length - 1];
            // below takes the last rung not above the grey, and above takes the first rung not
            // below it; on an exact match both are set in the same iteration before the break.
            // Grey 100 gives DEEP (0x44) and SHADE (0x6E), blended (100 - 68) / 42, about 0.76
            // toward SHADE.
            for (GreyRole role : roles) {
                if (role.grey() <= grey) {
                    below = role;
                }
                if (role.grey() >= grey) {
                    above = role;
                    break;
                }
            }

            int y = index / width;
            int belowRgb = roleRgb(below, metal, faceRgb, lipRgb, y, height);
            // Equal rungs skip the mix, which also keeps the divisor above zero.
            int rgb = above == below
                    ? belowRgb
                    : ColorUtil.mixRgb(belowRgb, roleRgb(above, metal, faceRgb, lipRgb, y, height),
                                       (grey - below.grey()) / (float) (above.grey() - below.grey()));
            pixels[index] = (alpha << 24) | rgb;
        }
        return pixels;
    }

    /**
     * FACE is the only rung whose colour varies with the row, and LIP comes from the caller rather
     * than from the Metal.
     */
    private static int roleRgb(GreyRole role, Metal metal, int faceRgb, int lipRgb, int y, int height) {
        return switch (role) {
            case OUTLINE -> metal.outline();
            case FACE -> litFace(faceRgb, y, height);
            case DEEP -> metal.deep();
            case SHADE -> metal.shade();
            case LIP -> lipRgb;
            case MIDDLE -> metal.middle();
            case HIGHLIGHT -> metal.highlight();
            case HIGHLIGHT_BRIGHT -> metal.highlightBright();
        };
    }

    /** The face colour, lifted slightly toward white above the middle row. */
    private static int litFace(int faceRgb, int y, int size) {
        // The share (size / 2 - y) / size is held to 0..1 and then scaled by 0.06. It therefore
        // peaks at 0.03 on row 0 and is zero from the middle row down; with size 32, row 8 gets 8
        // / 32 * 0.06 = 0.015.
        return ColorUtil.mixRgb(faceRgb, WHITE,
                                Mth.m_14036_((size / 2f - y) / size, 0f, 1f) * 0.06f);
    }

    /**
     * Pixels for a frame: the drawn PNG when there is one (tinted by its tint mask),
     * or a generated ring stack otherwise.
     */
    public static int[] drawnOrGenerated(ResourceLocation drawnTexture, FrameSpec spec, Metal metal, int faceRgb, int lipRgb, int accentRgb) {
        // loadDrawn returns empty both for missing artwork and for a texture of the wrong size,
        // and either way the frame is generated. accentRgb is used only by the tint mask.
        return loadDrawn(drawnTexture, spec.size(), accentRgb)
                .orElseGet(() -> generate(spec, metal, faceRgb, lipRgb));
    }

    /** A ring stack: outline, gradient rim (optionally teethed or striped), lip, face. */
    public static int[] generate(FrameSpec spec, Metal metal, int faceRgb, int lipRgb) {
        int size = spec.size();
        // Depth 0 means outside the shape; UNSET_DEPTH means inside but not yet labelled.
        int[] depth = new int[size * size];

        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Offsets run from the image centre to the pixel centre, so a 32-pixel image spans
                // -15.5..15.5 on each axis.
                float distanceX = x + 0.5f - size / 2f;
                float distanceY = y + 0.5f - size / 2f;
                depth[y * size + x] = isInsideShape(spec.shape(), distanceX, distanceY, size)
                        ? UNSET_DEPTH : 0;
            }
        }

        // Each pass p labels still-unset inside pixels that touch depth p - 1 orthogonally or lie
        // on the image border, peeling the shape one ring per pass. A pass only looks for p - 1,
        // so labels written earlier in the same scan cannot chain into a thicker ring.
        for (int pass = 1; pass <= DEPTH_PASSES; pass++) {
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    if (depth[y * size + x] == UNSET_DEPTH
                            && touchesDepth(depth, size, x, y, pass - 1)) {
                        depth[y * size + x] = pass;
                    }
                }
            }
        }

        int[] pixels = new int[size * size];

        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int pixelDepth = depth[y * size + x];

                // Outside pixels stay 0, which leaves them fully transparent.
                if (pixelDepth == 0) {
                    continue;
                }

                float distanceX = x + 0.5f - size / 2f;
                float distanceY = y + 0.5f - size / 2f;
                float length = (float) Math.hypot(distanceX, distanceY);
                // light is the cosine between the pixel's direction from the centre and (-0.55,
                // -0.83), so the upper left of the rim is lit. Offset (-5, -5) gives (2.75 + 4.15)
                // / 7.07, about 0.98, which is the bright highlight; (5, 5) gives about -0.98,
                // which is deep. A centre pixel of an odd size has length 0, and dividing by 1
                // there avoids NaN.
                float light = (-distanceX * 0.55f - distanceY * 0.83f) / (length == 0f ? 1f : length);

                int rgb;

                if (pixelDepth == 1) {
                    rgb = metal.outline();
                } else if (pixelDepth <= spec.rimDepth()) {
                    // The thresholds split the rim into five bands, from highlightBright above
                    // 0.78 down to deep below -0.55; between -0.20 and 0.30 the rim is middle.
                    rgb = light > 0.78f ? metal.highlightBright()
                            : light > 0.30f ? metal.highlight()
                            : light < -0.55f ? metal.deep()
                            : light < -0.20f ? metal.shade()
                            : metal.middle();

                    // Only the first rim ring, the one just inside the outline, carries the
                    // pattern.
                    if (pixelDepth == 2) {
                        rgb = shadeRimPattern(spec.rimPattern(), rgb, metal, distanceX, distanceY, y);
                    }
                } else if (pixelDepth == spec.rimDepth() + 1) {
                    rgb = lipRgb;
                } else {
                    rgb = litFace(faceRgb, y, size);
                }

                pixels[y * size + x] = ColorUtil.opaque(rgb);
            }
        }

        return pixels;
    }

    private static int shadeRimPattern(RimPattern pattern, int rgb, Metal metal, float distanceX, float distanceY, int y) {
        // STRIPES darkens rows where floorDiv(y + 1, 3) is even: rows 0 and 1, then 5 to 7, then
        // 11 to 13. The + 1 offset makes the first band only two rows tall.
        return switch (pattern) {
            // Knockout teeth: dark alternating arc segments along the rim itself.
            case TEETH -> isCoreTooth(distanceX, distanceY)
                    ? ColorUtil.mixRgb(rgb, metal.deep(), 0.45f)
                    : rgb;
            // Horizontal bands, three rows each.
            case STRIPES -> (Math.floorDiv(y + 1, 3) % 2 == 0) ? ColorUtil.mixRgb(rgb, metal.deep(), 0.35f) : rgb;
            case PLAIN -> rgb;
        };
    }

    private static boolean isInsideShape(Shape shape, float distanceX, float distanceY, int size) {
        // radius is the offset of the outermost pixel centre, 15.5 for size 32. chebyshev bounds a
        // square, and diamond bounds a square turned 45 degrees.
        float radius = size / 2f - 0.5f;
        float chebyshev = Math.max(Math.abs(distanceX), Math.abs(distanceY));
        float diamond = Math.abs(distanceX) + Math.abs(distanceY);

        return switch (shape) {
            // The extra quarter pixel keeps the edge pixels just beside each axis, such as offset
            // (15.5, 0.5) for size 32, whose distance of about 15.51 is just past the radius.
            case CIRCLE -> distanceX * distanceX + distanceY * distanceY <= (radius + 0.25f) * (radius + 0.25f);
            // OCTAGON and CUT_SQUARE intersect the square with the diamond to cut its corners, and
            // the 1.38 factor cuts deeper than 1.62. STAR takes the union of a smaller square and
            // the diamond, so their eight corners stick out.
            case OCTAGON -> chebyshev <= radius && diamond <= radius * 1.38f;
            case STAR -> chebyshev <= radius * 0.74f || diamond <= radius;
            case CUT_SQUARE -> chebyshev <= radius && diamond <= radius * 1.62f;
            case PYRAMID -> isInsidePyramid(distanceX, distanceY, radius);
        };
    }

    /** A triangle pointing up, blunted at the apex. */
    private static boolean isInsidePyramid(float distanceX, float distanceY, float radius) {
        // The apex sits one pixel inside the top, and the base sits 0.72 of the radius below the
        // centre. The half-width grows linearly from 1.2 at the apex to 1.2 + 0.98 * radius at the
        // base. For size 32 the apex is -14.5, the base about 11.16 and the base half-width about
        // 16.4, so the base spans the full width.
        float apex = -radius + 1f;
        float base = radius * 0.72f;
        if (distanceY < apex || distanceY > base) {
            return false;
        }
        float halfWidth = 1.2f + (distanceY - apex) / (base - apex) * radius * 0.98f;
        return Math.abs(distanceX) <= halfWidth;
    }

    private static boolean isCoreTooth(float distanceX, float distanceY) {
        // atan2 plus pi is scaled to 0..1 around the centre and cut into CORE_TEETH equal arcs;
        // odd arcs are teeth, which gives 14 dark arcs for 28. A value of exactly 1 maps to arc
        // 28, which is even.
        double angle = (Math.atan2(distanceY, distanceX) + Math.PI) / (Math.PI * 2);
        int segment = (int) Math.floor(angle * CORE_TEETH);
        return segment % 2 == 1;
    }

    private static boolean touchesDepth(int[] depth, int size, int x, int y, int wantedDepth) {
        // A neighbour outside the image counts as touching any depth, so inside pixels on the
        // image border become outline in the first pass.
        int[][] orthogonal = {{x - 1, y}, {x + 1, y}, {x, y - 1}, {x, y + 1}};

        for (int[] neighbor : orthogonal) {
            if (neighbor[0] < 0 || neighbor[1] < 0 || neighbor[0] >= size || neighbor[1] >= size) {
                return true;
            }

            if (depth[neighbor[1] * size + neighbor[0]] == wantedDepth) {
                return true;
            }
        }

        return false;
    }

    /** A metal with its upgrade's face and lip colours. */
    public record PaintedLook(Metal metal, int faceRgb, int lipRgb) {
    }

    /** A metal painted toward an accent; {@code faceShare} and {@code lipShare} are the accent's share of each. */
    public static PaintedLook accented(Metal metal, int accentRgb, float faceShare, float lipShare) {
        // Only the face and lip change; the metal's outline and ramp pass through as they are.
        return new PaintedLook(
                metal,
                ColorUtil.mixRgb(metal.face(), accentRgb, faceShare),
                ColorUtil.mixRgb(metal.lip(), accentRgb, lipShare));
    }

    /**
     * Grows a square texture by {@code extra} pixels each way, repeating the middle
     * row and column instead of scaling.
     */
    public static int[] growByRepeatingMiddle(int[] pixels, int size, int extra) {
        int grown = size + extra;
        // Rows and columns before middle copy straight across, and every later output index reads
        // from index - extra but never below middle, so source row middle is used extra + 1 times.
        // With size 4 and extra 2, output rows 0..5 read source rows 0, 1, 2, 2, 2, 3; with extra
        // 0 the copy is unchanged.
        int middle = size / 2;
        int[] result = new int[grown * grown];

        for (int y = 0; y < grown; y++) {
            int sourceY = y < middle ? y : Math.max(middle, y - extra);
            for (int x = 0; x < grown; x++) {
                int sourceX = x < middle ? x : Math.max(middle, x - extra);
                result[y * grown + x] = pixels[sourceY * size + sourceX];
            }
        }

        return result;
    }

    /**
     * A ring around a sprite's opaque pixels, one pixel larger on each side: every
     * transparent pixel orthogonally touching an opaque one becomes the ring colour.
     */
    public static int[] silhouetteRing(int[] pixels, int size, int argb) {
        return silhouetteRing(pixels, size, size, argb);
    }

    public static int[] silhouetteRing(int[] pixels, int width, int height, int argb) {
        // The output is two pixels larger in each dimension, and source (x, y) sits at (x + 1, y +
        // 1), so the ring can reach past the sprite's edges. The sprite's own pixels are not
        // copied and stay transparent.
        int ringWidth = width + 2;
        int ringHeight = height + 2;
        int[] ring = new int[ringWidth * ringHeight];
        for (int y = 0; y < ringHeight; y++) {
            for (int x = 0; x < ringWidth; x++) {
                int sourceX = x - 1, sourceY = y - 1;
                if (isOpaque(pixels, width, height, sourceX, sourceY)) {
                    continue;
                }
                // Only orthogonal neighbours count, so a pixel touching the sprite only diagonally
                // stays empty; any alpha above 0 counts as opaque.
                boolean touchesCore = isOpaque(pixels, width, height, sourceX - 1, sourceY)
                        || isOpaque(pixels, width, height, sourceX + 1, sourceY)
                        || isOpaque(pixels, width, height, sourceX, sourceY - 1)
                        || isOpaque(pixels, width, height, sourceX, sourceY + 1);
                if (touchesCore) {
                    ring[y * ringWidth + x] = argb;
                }
            }
        }
        return ring;
    }

    /**
     * The sprite's filled outer shape: every pixel that cannot be reached from outside
     * the sprite without crossing an opaque pixel, enclosed holes included.
     */
    public static int[] outerShape(int[] pixels, int width, int height, int argb) {
        // The one-pixel padding gives the flood a connected border of outside pixels. That way
        // every transparent region open to any edge is reached from the single start at corner 0.
        int paddedWidth = width + 2;
        int paddedHeight = height + 2;
        boolean[] outside = new boolean[paddedWidth * paddedHeight];
        ArrayDeque<Integer> open = new ArrayDeque<>();

        // Flood from the padded corner, stopping at opaque pixels.
        outside[0] = true;
        // Indices are marked before they are queued, here and in reachOutside, so each padded
        // pixel is queued at most once.
        open.add(0);
        while (!open.isEmpty()) {
            int index = open.poll();
            int x = index % paddedWidth, y = index / paddedWidth;
            reachOutside(pixels, width, height, outside, open, x + 1, y);
            reachOutside(pixels, width, height, outside, open, x - 1, y);
            reachOutside(pixels, width, height, outside, open, x, y + 1);
            reachOutside(pixels, width, height, outside, open, x, y - 1);
        }

        int[] shape = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Anything the flood never reached, opaque pixels and enclosed holes alike, gets
                // argb; the result drops the padding and matches the source size.
                if (!outside[(y + 1) * paddedWidth + (x + 1)]) {
                    shape[y * width + x] = argb;
                }
            }
        }
        return shape;
    }

    private static void reachOutside(int[] pixels, int width, int height, boolean[] outside,
                                     ArrayDeque<Integer> open, int paddedX, int paddedY) {
        int paddedWidth = width + 2;
        // Padded (x, y) maps to source (x - 1, y - 1); the padding ring is never opaque because
        // isOpaque reports false outside the source.
        if (paddedX < 0 || paddedY < 0 || paddedX >= paddedWidth || paddedY >= height + 2) {
            return;
        }
        int index = paddedY * paddedWidth + paddedX;
        if (outside[index] || isOpaque(pixels, width, height, paddedX - 1, paddedY - 1)) {
            return;
        }
        outside[index] = true;
        open.add(index);
    }

    private static boolean isOpaque(int[] pixels, int width, int height, int x, int y) {
        // Coordinates outside the image read as transparent, which both the ring and the flood
        // rely on.
        return x >= 0 && y >= 0 && x < width && y < height && (pixels[y * width + x] >>> 24) > 0;
    }

    /**
     * The hand-drawn frame, plus its companion tint mask when one exists.
     * Absent artwork yields {@link Optional#empty()}; a texture that is present but
     * unreadable or of the wrong size is warned about.
     */
    public static Optional<int[]> loadDrawn(ResourceLocation texture, int size, int accentRgb) {
        // A missing or wrong-sized base ends here with empty, so the caller generates the frame
        // instead.
        Optional<int[]> base = readPixels(texture, size);

        if (base.isEmpty()) {
            return Optional.empty();
        }

        int[] pixels = base.get();

        // The mask path drops the last four characters and appends _tint.png in the same
        // namespace, so textures/frame.png becomes textures/frame_tint.png.
        String path = texture.m_135815_();
        ResourceLocation tintTexture = ResourceLocation.fromNamespaceAndPath(
                texture.m_135827_(), path.substring(0, path.length() - ".png".length()) + "_tint.png");

        // A mask that is missing or not size by size is skipped and the base stays untinted; a
        // wrong-sized mask is still warned about by readPixels.
        readPixels(tintTexture, size).ifPresent(tint -> {
            for (int index = 0; index < pixels.length; index++) {
                // A mask pixel with alpha 0 leaves the base untouched. Otherwise the mask's red
                // channel scales the accent from black, and the mask's alpha over 255 is the share
                // by which the base moves toward that colour.
                int maskAlpha = tint[index] >>> 24;

                if (maskAlpha == 0) {
                    continue;
                }

                float grey = ((tint[index] >> 16) & 0xFF) / 255f;
                int tinted = ColorUtil.mixRgb(0x000000, accentRgb, grey);
                int mixed = ColorUtil.mixRgb(pixels[index], tinted, maskAlpha / 255f);

                // The result keeps the higher of the two alphas, so a mask can add colour where
                // the base is transparent.
                pixels[index] = (Math.max(pixels[index] >>> 24, maskAlpha) << 24) | mixed;
            }
        });

        return Optional.of(pixels);
    }

    public static Optional<int[]> readPixels(ResourceLocation texture, int size) {
        return readPixels(texture, size, size);
    }

    public static Optional<int[]> readPixels(ResourceLocation texture, int width, int height) {
        return readImage(texture)
                .filter(image -> {
                    // Only an exact size match passes; anything else logs a warning and yields
                    // empty, which callers treat like missing artwork.
                    if (image.width() == width && image.height() == height) {
                        return true;
                    }

                    VaultMod.LOGGER.warn("{} is {}x{}, it should be {}x{}; using the generated look",
                            texture, image.width(), image.height(), width, height);
                    return false;
                })
                .map(PixelImage::argb);
    }

    public static Optional<PixelImage> readImage(ResourceLocation texture) {
        // The existence check comes first, so absent artwork returns empty without the warning
        // that a failed read gives.
        if (!Minecraft.m_91087_().m_91098_().m_7165_(texture)) {
            // Missing artwork is not a reason to log.
            return Optional.empty();
        }

        try {
            // The resource, stream and image are closed in reverse order whatever happens. Only an
            // IOException is turned into empty; any other exception propagates.
            try (Resource resource = Minecraft.m_91087_().m_91098_().m_142591_(texture);
                 InputStream stream = resource.m_6679_();
                 NativeImage loaded = NativeImage.m_85058_(stream)) {
                int width = loaded.m_84982_();
                int height = loaded.m_85084_();
                int[] pixels = new int[width * height];

                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // Each pixel is converted with ColorUtil.abgrToArgb, so the result uses
                        // the same ARGB layout as every other array here.
                        pixels[y * width + x] = ColorUtil.abgrToArgb(loaded.m_84985_(x, y));
                    }
                }

                return Optional.of(new PixelImage(width, height, pixels));
            }
        } catch (IOException exception) {
            VaultMod.LOGGER.warn("Could not read {}, using the generated look", texture, exception);
            return Optional.empty();
        }
    }

    /**
     * argb is row-major and width * height long.
     */
    public record PixelImage(int width, int height, int[] argb) {
    }

    /**
     * A 30x30 skill frame cut from the image at row 31 and recolored: each pixel's grey
     * is matched to the nearest drawn shade and replaced by that shade's palette colour.
     *
     * @param star the star frame (column 0, eight shades); else the plain one (column 30, four shades)
     * @param accent the colour the palette is mixed toward
     * @param learned learned frames use the accented palette
     * @param focused lowers the accent's share in the plain frame's brightest shade
     * @param locked darkens frames that are not learned
     */
    public static int[] skillFrame(PixelImage image, boolean star, int accent, boolean learned, boolean focused, boolean locked) {
        // The star shades equal the GreyRole rungs, and each palette entry lines up by index with
        // its drawn shade.
        int[] drawnShades = star ? new int[]{0x07, 0x40, 0x44, 0x6E, 0x8E, 0xB0, 0xD3, 0xF4} : new int[]{0x00, 0x55, 0xC6, 0xFF};
        // The learned star palette pulls its darker entries partly toward the accent and lifts the
        // brighter ones from the accent toward white; the unlearned star palette repeats each
        // drawn shade as a plain grey.
        int[] palette = star ? (learned
                ? new int[]{0x10150D, ColorUtil.mixRgb(0x111915, accent, 0.25f), ColorUtil.mixRgb(0x25313A, accent, 0.50f), ColorUtil.mixRgb(0x4B5863, accent, 0.72f), accent, ColorUtil.mixRgb(accent, 0xFFFFFF, 0.27f), ColorUtil.mixRgb(accent, 0xFFFFFF, 0.55f), ColorUtil.mixRgb(accent, 0xFFFFFF, 0.82f)}
                : new int[]{0x070707, 0x404040, 0x444444, 0x6E6E6E, 0x8E8E8E, 0xB0B0B0, 0xD3D3D3, 0xF4F4F4})
                : new int[]{0x080D12, ColorUtil.mixRgb(0x555555, accent, 0.18f), ColorUtil.mixRgb(0xC6C6C6, accent, learned ? 0.55f : 0.28f), ColorUtil.mixRgb(0xFFFFFF, accent, focused ? 0.12f : 0.20f)};
        int[] pixels = new int[30 * 30];

        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 30; x++) {
                // The image must reach at least row 60 and column 29 or 59, since the frame is
                // read from rows 31..60 starting at column 0 or 30.
                int pixel = image.argb()[(31 + y) * image.width() + (star ? 0 : 30) + x];
                int grey = ((pixel >> 16) & 0xFF) + ((pixel >> 8) & 0xFF) + (pixel & 0xFF);
                grey /= 3;

                // Ties keep the lower index, because the loop moves only on a strictly smaller
                // distance. With the plain shades, grey 42 is 42 from 0x00 and 43 from 0x55, so it
                // takes shade 0.
                int nearest = 0;
                for (int index = 1; index < drawnShades.length; index++) {
                    if (Math.abs(grey - drawnShades[index]) < Math.abs(grey - drawnShades[nearest])) {
                        nearest = index;
                    }
                }

                int color = palette[nearest];

                // Locked, unlearned frames are darkened, except for the first shade.
                if (locked && !learned && nearest > 0) {
                    color = star ? ColorUtil.mixRgb(color, 0x191919, 0.55f) : ColorUtil.mixRgb(color, 0x16191E, 0.55f);
                }

                // The source alpha is kept, so transparent parts of the cut region stay
                // transparent.
                pixels[y * 30 + x] = (pixel & 0xFF000000) | color;
            }
        }

        return pixels;
    }
}
