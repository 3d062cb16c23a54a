package selnenor.vault.client.gui.button;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Matrix4f;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.helper.ScreenDrawHelper;
import selnenor.vault.client.gui.screen.player.board.BoardFrames;
import selnenor.vault.client.gui.style.GuiStyleColours;
import selnenor.vault.client.util.color.ColorUtil;

import java.util.Optional;
import java.util.function.IntUnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws the button frame: a greyscale bevel recoloured per tint and state, drawn as a nine-slice.
 * Corners keep their pixel size; the edges and face stretch with the button.
 *
 * The art is one stacked atlas {@code [state at x][tint at y]}; each grey of the bevel maps to a
 * {@link BoardFrames.GreyRole}, which picks the colour for that tint and state.
 */
final class VaultButtonArt {

    private static final ResourceLocation BASE_TEXTURE = VaultMod.id("textures/gui/button/button_base.png");
    private static final ResourceLocation ATLAS = VaultMod.id("dynamic/vault_button_atlas");
    /** Cell size used when the bevel texture can't be read. */
    private static final int FALLBACK_WIDTH = 50;
    private static final int FALLBACK_HEIGHT = 22;
    /** Smallest corner slice the bevel cut may produce. */
    private static final int MIN_SLICE = 2;
    /**
     * Spacing between cells. The image is cleared to 0, so the gaps stay transparent.
     */
    private static final int CELL_GAP = 1;

    private static final int WHITE = 0xffffff;
    private static final int BLACK = 0x000000;

    /** Mix toward white for the highlight tone. */
    private static final float BEVEL_LIGHT = 0.46F;
    /** Mix toward black for the shade tone. */
    private static final float BEVEL_SHADE = 0.59F;
    /** Distance from the face toward black of the outline rim. */
    private static final float OUTLINE_DARK = 0.82F;
    /** Mix toward white on hover. */
    private static final float HOVER_BRIGHTEN = 0.14F;
    private static final float PRESSED_DARKEN = 0.12F;
    private static final float DISABLED_GREY = 0.85F;
    private static final int DISABLED_GREY_RGB = 0x8b8b8b;

    private record Slices(int left, int right, int top, int bottom) {
    }

    private record Atlas(int cellWidth, int cellHeight, int textureWidth, int textureHeight, Slices slices, int neutralRgb) {
    }

    private static Atlas atlas;

    private VaultButtonArt() {
    }

    /**
     * Fills the button frame at the button's current size, corners at their true pixel size.
     * {@code alpha} fades the whole base.
     */
    static void drawBase(PoseStack poseStack, float x, float y, float z, int width, int height, VaultButtonTint tint, VaultButtonState state, float alpha) {
        // Alphas at or below 0.003 are under one 8-bit step (1/255 ≈ 0.0039), so nothing visible
        // would be drawn.
        if (width <= 0 || height <= 0 || alpha <= 0.003F) {
            return;
        }
        Atlas current = currentAtlas();
        // The state picks the column and the tint the row. This is the same formula the atlas is
        // built with, so the two must change together.
        int cellX = state.ordinal() * (current.cellWidth() + CELL_GAP);
        int cellY = tint.ordinal() * (current.cellHeight() + CELL_GAP);
        int[] left = fittedSlices(current.slices().left(), current.slices().right(), width);
        int[] top = fittedSlices(current.slices().top(), current.slices().bottom(), height);
        // Four breakpoints per axis on screen and in the cell. Only the middle span stretches,
        // e.g. cell 50, slices 4/4, width 120: screen {0,4,116,120}, cell {0,4,46,50}, so 112px of
        // screen take 42 texels.
        int[] absoluteX = {0, left[0], width - left[1], width};
        int[] absoluteY = {0, top[0], height - top[1], height};
        int[] cellS = {0, left[0], current.cellWidth() - left[1], current.cellWidth()};
        int[] cellT = {0, top[0], current.cellHeight() - top[1], current.cellHeight()};
        Matrix4f pose = poseStack.m_85850_().m_85861_();
        int argb = ColorUtil.withAlpha(WHITE, alpha);
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        RenderSystem.m_157427_(GameRenderer::m_172814_);
        RenderSystem.m_157456_(0, ATLAS);
        ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_, buffer -> {
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 3; column++) {
                    float cellWidth = absoluteX[column + 1] - absoluteX[column];
                    float cellHeight = absoluteY[row + 1] - absoluteY[row];
                    // When the corner slices use up the whole size, the middle cells are
                    // zero-sized and skipped.
                    if (cellWidth <= 0 || cellHeight <= 0) {
                        continue;
                    }
                    ScreenDrawHelper.texturedQuad(buffer, pose, x + absoluteX[column], y + absoluteY[row], z, cellWidth, cellHeight,
                            (cellX + cellS[column]) / (float) current.textureWidth(), (cellY + cellT[row]) / (float) current.textureHeight(),
                            (cellX + cellS[column + 1]) / (float) current.textureWidth(), (cellY + cellT[row + 1]) / (float) current.textureHeight(), argb);
                }
            }
        });
    }

    /** The face's inset from the button edge, in pixels. */
    static int faceInset() {
        // This is the fixed minimum slice, not the slices measured from the art.
        return MIN_SLICE;
    }

    /** The atlas corner split at {@code size} px. Fitted splits keep the original proportion. */
    private static int[] fittedSlices(int partA, int partB, int size) {
        // The slices are kept as they are only if at least 1px is left for the middle.
        if (partA + partB < size) {
            return new int[]{partA, partB};
        }
        // Otherwise the slices are scaled into size − 1, each at least MIN_SLICE, e.g. parts 6/4
        // at size 8 give 4/3 with 1px of middle, and at size 3 give 2/1 with no middle.
        int available = Math.max(MIN_SLICE * 2, size - 1);
        int fittedA = Math.max(MIN_SLICE, Math.min(available - MIN_SLICE, Math.round(partA * available / (float) (partA + partB))));
        return new int[]{Math.min(fittedA, size), Math.max(0, Math.min(available - fittedA, size - fittedA))};
    }

    private static Atlas currentAtlas() {
        // The neutral tint follows the style colour, so a change in the style forces a rebuild.
        int neutralRgb = GuiStyleColours.fillColour(0xff000000 | VaultButtonTint.NEUTRAL.rgb()) & 0xffffff;
        // The atlas is a registered dynamic texture that may have been released since it was built,
        // so its presence is re-checked every call rather than trusted from the cache.
        AbstractTexture registered = Minecraft.m_91087_().m_91097_().m_174786_(ATLAS, null);
        if (atlas == null || registered == null || atlas.neutralRgb() != neutralRgb) {
            atlas = buildAtlas(neutralRgb);
        }
        return atlas;
    }

    private static Atlas buildAtlas(int neutralRgb) {
        Optional<BoardFrames.PixelImage> drawn = BoardFrames.readImage(BASE_TEXTURE);
        int cellWidth = drawn.map(BoardFrames.PixelImage::width).orElse(FALLBACK_WIDTH);
        int cellHeight = drawn.map(BoardFrames.PixelImage::height).orElse(FALLBACK_HEIGHT);
        int[] greys = drawn.map(VaultButtonArt::greysOf).orElseGet(() -> plainBevel(cellWidth, cellHeight));
        VaultButtonState[] states = VaultButtonState.values();
        VaultButtonTint[] tints = VaultButtonTint.values();
        // Texture sizes are a power of two above the packed cells.
        int textureWidth = Integer.highestOneBit(Math.max(1, states.length * (cellWidth + CELL_GAP) - CELL_GAP)) << 1;
        int textureHeight = Integer.highestOneBit(Math.max(1, tints.length * (cellHeight + CELL_GAP) - CELL_GAP)) << 1;
        NativeImage image = new NativeImage(textureWidth, textureHeight, true);
        // Zero-fills the image so the gaps and the transparent art pixels have alpha 0.
        image.m_84997_(0, 0, textureWidth, textureHeight, 0);
        for (VaultButtonTint tint : tints) {
            int tintRgb = tint == VaultButtonTint.NEUTRAL ? neutralRgb : tint.rgb();
            for (VaultButtonState state : states) {
                int[] role = roleColours(tintRgb, state);
                int originX = state.ordinal() * (cellWidth + CELL_GAP);
                int originY = tint.ordinal() * (cellHeight + CELL_GAP);
                for (int pixel = 0; pixel < greys.length; pixel++) {
                    if (greys[pixel] < 0) {
                        continue; // transparent art pixel stays 0
                    }
                    // Each grey snaps to its nearest role, so the art greys need not match the
                    // role greys exactly.
                    int rgb = role[BoardFrames.GreyRole.nearest(greys[pixel]).ordinal()];
                    // The colour is converted from ARGB before writing, and alpha is forced
                    // opaque.
                    image.m_84988_(originX + pixel % cellWidth, originY + pixel / cellWidth, ColorUtil.argbToAbgr(0xff000000 | rgb));
                }
            }
        }
        Minecraft.m_91087_().m_91097_().m_118495_(ATLAS, new DynamicTexture(image));
        // Slices come from the same greys that were drawn, including the fallback bevel.
        return new Atlas(cellWidth, cellHeight, textureWidth, textureHeight, slicesFromBevel(greys, cellWidth, cellHeight), neutralRgb);
    }

    /** Luminance per pixel, -1 for transparent art pixels. */
    private static int[] greysOf(BoardFrames.PixelImage image) {
        int[] greys = new int[image.argb().length];
        for (int pixel = 0; pixel < greys.length; pixel++) {
            int argb = image.argb()[pixel];
            // Only an alpha of exactly 0 counts as transparent. The grey is a plain average, e.g.
            // (90,120,150) gives 120.
            greys[pixel] = argb >>> 24 == 0 ? -1 : ((argb >> 16 & 0xff) + (argb >> 8 & 0xff) + (argb & 0xff)) / 3;
        }
        return greys;
    }

    /** Fallback bevel when the texture can't be read: 1px rim, lit top/left, shaded bottom/right, lip face. */
    private static int[] plainBevel(int width, int height) {
        int[] greys = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Rim wins over light, and light wins over shade, e.g. the pixel at (1, height−2)
                // is light.
                boolean rim = x == 0 || y == 0 || x == width - 1 || y == height - 1;
                boolean light = x == 1 || y == 1;
                boolean shade = x == width - 2 || y == height - 2;
                greys[y * width + x] = rim ? BoardFrames.GreyRole.OUTLINE.grey()
                        : light ? BoardFrames.GreyRole.HIGHLIGHT.grey()
                        : shade ? BoardFrames.GreyRole.SHADE.grey() : BoardFrames.GreyRole.LIP.grey();
            }
        }
        return greys;
    }

    private static int[] roleColours(int tintRgb, VaultButtonState state) {
        int normal = switch (state) {
            case DISABLED -> ColorUtil.mixRgb(tintRgb, DISABLED_GREY_RGB, DISABLED_GREY);
            case HOVER -> ColorUtil.mixRgb(tintRgb, WHITE, HOVER_BRIGHTEN);
            case PRESSED -> ColorUtil.mixRgb(tintRgb, BLACK, PRESSED_DARKEN);
            case NORMAL -> tintRgb;
        };
        // 1.5× gives the stronger tones: about 0.69 toward white and, after the cap at 1, about
        // 0.885 toward black.
        int top = ColorUtil.mixRgb(normal, WHITE, Math.min(1F, 1.5F * BEVEL_LIGHT));
        int mid = ColorUtil.mixRgb(normal, WHITE, BEVEL_LIGHT);
        int dk = ColorUtil.mixRgb(normal, BLACK, BEVEL_SHADE);
        int bot = ColorUtil.mixRgb(normal, BLACK, Math.min(1F, 1.5F * BEVEL_SHADE));
        // Pressed: light and dark tones swap so the bevel reads pushed in.
        if (state == VaultButtonState.PRESSED) {
            // The outer and inner tones swap as pairs: brightest with deepest, highlight with
            // shade.
            int swap = bot;
            bot = top;
            top = swap;
            swap = dk;
            dk = mid;
            mid = swap;
        }
        // Indexed by GreyRole ordinal. A role not set below stays 0.
        int[] roles = new int[BoardFrames.GreyRole.values().length];
        roles[BoardFrames.GreyRole.OUTLINE.ordinal()] = ColorUtil.mixRgb(normal, BLACK, OUTLINE_DARK);
        roles[BoardFrames.GreyRole.FACE.ordinal()] = normal;
        roles[BoardFrames.GreyRole.DEEP.ordinal()] = bot;
        roles[BoardFrames.GreyRole.SHADE.ordinal()] = dk;
        roles[BoardFrames.GreyRole.LIP.ordinal()] = normal;
        // A light wash between face and highlight.
        roles[BoardFrames.GreyRole.MIDDLE.ordinal()] = ColorUtil.mixRgb(normal, WHITE, 0.23F);
        roles[BoardFrames.GreyRole.HIGHLIGHT.ordinal()] = mid;
        roles[BoardFrames.GreyRole.HIGHLIGHT_BRIGHT.ordinal()] = top;
        return roles;
    }

    /** Picks corner slices from the bevel: enough that every content-bearing cell has a constant fill. */
    private static Slices slicesFromBevel(int[] greys, int width, int height) {
        // Every slice starts at MIN_SLICE and only ever widens.
        int[] slices = {MIN_SLICE, MIN_SLICE, MIN_SLICE, MIN_SLICE};
        // Scans the bevel lines just inside the 1px rim: rows 1 and height−2, then columns 1 and
        // width−2.
        widenForToneChanges(slices, 0, 1, width, x -> greys[width + x]);
        widenForToneChanges(slices, 0, 1, width, x -> greys[(height - 2) * width + x]);
        widenForToneChanges(slices, 2, 3, height, y -> greys[y * width + 1]);
        widenForToneChanges(slices, 2, 3, height, y -> greys[y * width + width - 2]);
        return new Slices(slices[0], slices[1], slices[2], slices[3]);
    }

    private static void widenForToneChanges(int[] slices, int startIndex, int endIndex, int length, IntUnaryOperator greyAt) {
        // Starts at MIN_SLICE and stops before the far rim. A tone change in the first half widens
        // the start slice, one in the second half widens the end slice, e.g. width 50: a change at
        // 46 gives a right slice of 4, covering 46..49.
        for (int coordinate = MIN_SLICE; coordinate < length - 1; coordinate++) {
            if (greyAt.applyAsInt(coordinate) != greyAt.applyAsInt(coordinate - 1)) {
                if (coordinate <= length / 2f) {
                    slices[startIndex] = Math.max(slices[startIndex], coordinate);
                } else {
                    slices[endIndex] = Math.max(slices[endIndex], length - coordinate);
                }
            }
        }
    }
}
