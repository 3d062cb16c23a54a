/*
 * Draws one 80×120 bounty scroll card in separate face, back, shadow, shade and ring passes. Each
 * pass uses texture art when it exists, otherwise a procedural parchment built from fills, a
 * gradient and seeded speckles. Which art exists is checked once per instance. The constructor
 * then measures the drawn face's opaque span per row, and that span, or the fallback's body
 * columns, feeds both covers() and the silhouette the selection ring is built from. Every pass
 * multiplies its opacity by the canvas opacity, and blit resets the tint afterwards so passes
 * don't bleed into each other.
 */
package selnenor.vault.client.gui.screen.bounty;

import com.mojang.blaze3d.systems.RenderSystem;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.player.board.BoardDrawing;
import selnenor.vault.client.gui.screen.player.board.BoardFrames;
import selnenor.vault.client.gui.screen.player.board.SilhouetteGlow;
import selnenor.vault.client.util.color.ColorUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws a bounty scroll: from the drawn {@code scroll.png} (and optional back and panel art)
 * when present, otherwise as a procedural parchment with edge rolls.
 *
 * <p>It also knows the scroll's coverage ({@link #covers}), used for the selection ring's
 * shape, and reports through {@link #contentShift()} how far drawn art moves the content down.
 */
final class BountyScrollArt {
    /** Scroll card size. */
    static final int WIDTH = 80;
    /**
     * WIDTH and HEIGHT also size the pixel buffer read from the face art and the per-row span
     * arrays, so the art is expected at exactly this size.
     */
    static final int HEIGHT = 120;

    private static final ResourceLocation FACE_TEXTURE =
            VaultMod.id("textures/gui/bounty/scroll.png");
    private static final ResourceLocation BACK_TEXTURE =
            VaultMod.id("textures/gui/bounty/scroll_back.png");
    /** The board's backdrop panel art, drawn only when it exists. */
    private static final ResourceLocation PANEL_TEXTURE =
            VaultMod.id("textures/gui/bounty/panel.png");
    /** Per-type header icons — {@code type/<id>.png}. Optional: each file's existence is checked once. */
    private static final String TYPE_ICON_FOLDER = "textures/gui/bounty/type/";
    /** The panel art's size. */
    static final int PANEL_ART_WIDTH = 143;
    /**
     * These two sizes are passed to blit as both the drawn size and the texture size, so the panel
     * is drawn 1:1 at this size.
     */
    static final int PANEL_ART_HEIGHT = 164;
    /** The per-type icon's drawn size and its offset on the card. */
    private static final int TYPE_ICON_WIDTH = 22;
    private static final int TYPE_ICON_HEIGHT = 9;
    private static final int TYPE_ICON_X = 29;
    /**
     * The icon's position is relative to the scroll's top-left and does not add contentShift().
     */
    private static final int TYPE_ICON_Y = 16;
    /** Pixels a drawn face's content starts below the card's top. */
    private static final int DRAWN_CARD_CONTENT_SHIFT = 6;
    /** The drawn lift shadow's offset. */
    private static final int DRAWN_SHADOW_OFFSET_X = 2;
    /**
     * Together with the inset term in drawShadow, these place the drawn shadow a little right of
     * and below the face.
     */
    private static final int DRAWN_SHADOW_OFFSET_Y = 3;
    /** The shade laid over the face art to form a back, and the back's "?" mark colour. */
    private static final int BACK_SHADE_RGB = 0x3C2812;
    /**
     * Used by drawBack, which lays this shade over the face art at 22% opacity, before the canvas
     * opacity is applied.
     */
    private static final float BACK_SHADE_ALPHA = 0.22f;
    private static final int BACK_MARK_RGB = 0x7A5532;

    /** Edge-roll row colours, top to bottom. */
    private static final int[] ROLL_SHADES = {
            0x5E4426, 0x8A6A40, 0xB89463, 0xD9BF8A,
            0xC7A874, 0x8A6A40, 0x4A3420,
    };
    /**
     * The height of each edge roll; the shade fallback and drawRoll both rely on it, and
     * ROLL_SHADES supplies exactly one colour per row.
     */
    private static final int ROLL_HEIGHT = 7;
    /**
     * Only the alpha byte is set; this is the value outerShape is given as the opaque colour and
     * the value coveredMask writes for covered pixels.
     */
    private static final int OPAQUE_ARGB = 0xFF000000;

    /**
     * Built once in the constructor, so the ring's shape is fixed for the instance's lifetime.
     */
    private final SilhouetteGlow ring;
    /** Whether a {@code scroll.png} face exists. */
    private final boolean hasDrawnFace;
    /** Whether {@code scroll_back.png} exists; without it the back is the face art shaded, or parchment. */
    private final boolean hasDrawnBack;
    /** Whether the board's panel art ({@link #PANEL_TEXTURE}) exists. */
    private final boolean hasDrawnPanel;
    /** Per-type header icons found, by type id (existence checked once per instance). */
    private final Map<String, Boolean> typeIconExists = new HashMap<>();
    /** The drawn face's opaque span per row (first and last opaque column). */
    private final int[] drawnRowFirstColumn = new int[HEIGHT];
    /**
     * A row with no opaque pixels keeps first = WIDTH and last = -1, so covers() is false for
     * every column of it.
     */
    private final int[] drawnRowLastColumn = new int[HEIGHT];

    {
        // The three flags are set in an instance initializer, which runs before the constructor
        // body, so the constructor can already branch on hasDrawnFace.
        this.hasDrawnFace = Minecraft.m_91087_().m_91098_().m_7165_(FACE_TEXTURE);
        this.hasDrawnBack = Minecraft.m_91087_().m_91098_().m_7165_(BACK_TEXTURE);
        this.hasDrawnPanel = Minecraft.m_91087_().m_91098_().m_7165_(PANEL_TEXTURE);
    }

    BountyScrollArt() {
        Optional<int[]> facePixels = hasDrawnFace ? BoardFrames.readPixels(FACE_TEXTURE, WIDTH, HEIGHT) : Optional.empty();
        // The spans must be measured before the silhouette is built, because coveredMask calls
        // covers(), which reads them whenever hasDrawnFace is true.
        if (hasDrawnFace) readDrawnOutline(facePixels);
        // The ring follows the drawn face's outer shape, or the fallback's coverage.
        int[] silhouette = facePixels
                .map(p -> BoardFrames.outerShape(p, WIDTH, HEIGHT, OPAQUE_ARGB))
                .orElseGet(this::coveredMask);
        this.ring = SilhouetteGlow.ofShape(silhouette, WIDTH, HEIGHT);
    }

    /** Pixels the body drops down from the scroll's top-left anchor. */
    int contentShift() {
        return hasDrawnFace ? DRAWN_CARD_CONTENT_SHIFT : 0;
    }

    void drawFace(OptionsCanvas canvas, float left, float top, long motifSeed) {
        // The face art is drawn untinted at full opacity, before the canvas opacity is applied;
        // the parchment path uses motifSeed so each card keeps its own speckles.
        if (hasDrawnFace) blit(canvas, FACE_TEXTURE, left, top, WIDTH, HEIGHT, 0xFFFFFF, 1.0f);
        else drawParchment(canvas, left, top, motifSeed, false);
    }

    /** The face-down back: the drawn back art if it exists; otherwise the face art shaded, or
        the parchment's back colours, with a large "?" mark. */
    void drawBack(OptionsCanvas canvas, float left, float top, long motifSeed) {
        // Drawn back art replaces everything, including the "?" mark, hence the early return.
        if (hasDrawnBack) {
            blit(canvas, BACK_TEXTURE, left, top, WIDTH, HEIGHT, 0xFFFFFF, 1.0f);
            return;
        } else if (hasDrawnFace) {
            blit(canvas, FACE_TEXTURE, left, top, WIDTH, HEIGHT, 0xFFFFFF, 1.0f);
            // The shade is drawn over the face just blitted, darkening it into a back.
            drawShade(canvas, left, top, BACK_SHADE_RGB, BACK_SHADE_ALPHA);
        } else {
            drawParchment(canvas, left, top, motifSeed, true);
        }
        // the "?" mark, scaled up around the card's centre
        var pose = canvas.pose();
        pose.m_85836_();
        // The translation is centred minus (8, 12), i.e. (left + 32, top + 48), and the text then
        // draws at 3× scale from there.
        pose.m_85837_(left + WIDTH / 2f - 8, top + HEIGHT / 2f - 12, 0);
        pose.m_85841_(3f, 3f, 1f);
        canvas.text("?", 0, 0, BACK_MARK_RGB, false);
        pose.m_85849_();
    }

    /** The lift shadow — an offset, dark copy of the face when drawn art exists, a dark
        rectangle otherwise; it moves down by a third of {@code inset}. */
    void drawShadow(OptionsCanvas canvas, float left, float top, int inset, float opacity) {
        // The shadow reuses the face texture tinted black, with opacity as its alpha; an inset of
        // 6 moves it 2 px further down.
        if (hasDrawnFace) blit(canvas, FACE_TEXTURE,
                left + DRAWN_SHADOW_OFFSET_X, top + DRAWN_SHADOW_OFFSET_Y + inset / 3f,
                WIDTH, HEIGHT, 0x000000, opacity);
        else canvas.fill(left + 3, top + 4 + inset / 3f, WIDTH - 4, HEIGHT - 2, 0x000000, opacity);
    }

    /** A flat shade over the scroll: tinted face art when drawn, otherwise the fallback's
        body and edge-roll shapes. */
    void drawShade(OptionsCanvas canvas, float left, float top, int rgb, float opacity) {
        if (hasDrawnFace) {
            blit(canvas, FACE_TEXTURE, left, top, WIDTH, HEIGHT, rgb, opacity);
            return;
        }
        // the parchment fallback's body + edge rolls
        canvas.fill(left + 4, top + ROLL_HEIGHT, WIDTH - 8, HEIGHT - ROLL_HEIGHT * 2, rgb, opacity);
        // Covers the same areas as drawRoll: the top roll at rows 0–6 and the bottom roll at rows
        // 113–119, each a 74 px bar plus 3 px end knobs on rows 1–5.
        for (float rollTop : new float[]{top, top + HEIGHT - ROLL_HEIGHT}) {
            canvas.fill(left + 3, rollTop, WIDTH - 6, ROLL_HEIGHT, rgb, opacity);
            canvas.fill(left, rollTop + 1, 3, ROLL_HEIGHT - 2, rgb, opacity);
            canvas.fill(left + WIDTH - 3, rollTop + 1, 3, ROLL_HEIGHT - 2, rgb, opacity);
        }
    }

    /** The selection ring around the scroll's silhouette. */
    void drawRing(OptionsCanvas canvas, float left, float top, int rgb, float opacity) {
        // The ring's opacity is scaled by the canvas opacity here, as blit does for textures.
        ring.draw(canvas.pose(), left, top, rgb, opacity * canvas.opacity());
    }

    /** Whether the scroll covers the given local pixel: the drawn face's opaque span per row,
        or the fallback's body columns. */
    boolean covers(int dx, int dy) {
        if (dy < 0 || dy >= HEIGHT) return false;
        // The span is filled between the first and last opaque columns, so transparent gaps inside
        // a row still count as covered.
        if (hasDrawnFace) return dx >= drawnRowFirstColumn[dy] && dx <= drawnRowLastColumn[dy];
        // the parchment fallback's body columns
        return dx >= 4 && dx < WIDTH - 4;
    }

    /** Draws the per-type header icon on a drawn face, if that type's icon exists. */
    void drawTypeIcon(OptionsCanvas canvas, float scrollLeft, float scrollTop, String typeId) {
        // Type icons are drawn only on drawn face art, never on the parchment fallback.
        if (!hasDrawnFace || typeId.isEmpty()) return;
        ResourceLocation iconTexture = VaultMod.id(TYPE_ICON_FOLDER + typeId + ".png");
        // Both found and missing results are cached, so each type id is checked only once for this
        // instance.
        boolean exists = typeIconExists.computeIfAbsent(typeId,
                id -> Minecraft.m_91087_().m_91098_().m_7165_(iconTexture));
        if (!exists) return; // the header reads plainly without a type icon
        blit(canvas, iconTexture, scrollLeft + TYPE_ICON_X, scrollTop + TYPE_ICON_Y,
                TYPE_ICON_WIDTH, TYPE_ICON_HEIGHT, 0xFFFFFF, 1.0f);
    }

    /** Draws the board's panel art ({@link #PANEL_TEXTURE}) at the given origin; a no-op when
        it doesn't exist. */
    void drawPanelBackground(OptionsCanvas canvas, float left, float top) {
        if (hasDrawnPanel) blit(canvas, PANEL_TEXTURE, left, top, PANEL_ART_WIDTH, PANEL_ART_HEIGHT, 0xFFFFFF, 1.0f);
    }

    /** An opaque mask of every pixel {@link #covers} reports. */
    private int[] coveredMask() {
        // The mask is 9,600 ints in row-major order (y × WIDTH + x); it is built once, for the
        // parchment ring.
        int[] shape = new int[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++)
            for (int x = 0; x < WIDTH; x++)
                if (covers(x, y)) shape[y * WIDTH + x] = OPAQUE_ARGB;
        return shape;
    }

    /** Measures the drawn face's opaque span per row. */
    private void readDrawnOutline(Optional<int[]> pixels) {
        Arrays.fill(drawnRowFirstColumn, WIDTH);
        Arrays.fill(drawnRowLastColumn, -1);
        pixels.ifPresent(p -> {
            for (int y = 0; y < HEIGHT; y++) {
                for (int x = 0; x < WIDTH; x++) {
                    // Any pixel with a non-zero alpha counts as opaque: a row whose opaque pixels
                    // run from column 3 to 76 gets first 3 and last 76.
                    if (p[y * WIDTH + x] >>> 24 != 0) {
                        drawnRowFirstColumn[y] = Math.min(drawnRowFirstColumn[y], x);
                        drawnRowLastColumn[y] = x;
                    }
                }
            }
        });
    }

    /** Blits a whole texture 1:1 at the given position, tinted and with blending. */
    private static void blit(OptionsCanvas canvas, ResourceLocation texture,
                             float dx, float dy, int dw, int dh, int drawnRgb, float boardAlpha) {
        RenderSystem.m_157456_(0, texture);
        // Each tint channel becomes a 0–1 fraction, so 0xFFFFFF draws the art unchanged, 0x000000
        // draws it black, and the alpha is the pass opacity times the canvas opacity.
        RenderSystem.m_157429_(((drawnRgb >> 16) & 0xFF) / 255f, ((drawnRgb >> 8) & 0xFF) / 255f,
                (drawnRgb & 0xFF) / 255f, boardAlpha * canvas.opacity());
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        canvas.pose().m_85836_();
        canvas.pose().m_85837_(dx, dy, 0);
        // Because the texture size equals the drawn size and u, v start at 0, the whole texture
        // maps 1:1.
        GuiComponent.m_93133_(canvas.pose(), 0, 0, 0.0f, 0.0f, dw, dh, dw, dh);
        canvas.pose().m_85849_();
        // The same call with all ones returns the colour to plain white at full alpha, so the tint
        // doesn't carry into later draws.
        RenderSystem.m_157429_(1f, 1f, 1f, 1f);
    }

    // The speckles are seeded per card, so a redraw shows the same ones.
    private static final int SPECKLES = 40;

    private static void drawParchment(OptionsCanvas canvas, float left, float top, long seed, boolean back) {
        // body gradient, lighter at the top
        int bodyTop = back ? 0xFFD2BC8C : 0xFFEEDFB9;
        int bodyBottom = back ? 0xFFBFA673 : 0xFFDCC593;
        // The corners go top, top, bottom, bottom, so the gradient runs vertically over a 72×108
        // body starting 4 px in and 6 px down.
        canvas.gradient(left + 4, top + 6, WIDTH - 8, HEIGHT - 12, bodyTop, bodyTop, bodyBottom, bodyBottom);

        // The canvas opacity is read once, before the pixel callback, and applied to every pixel
        // colour.
        float opacity = canvas.opacity();
        BoardDrawing.drawPixels(canvas.pose(), pixels -> {
            // one border line down each side of the body
            int edge = ColorUtil.withAlpha(back ? 0xAD9262 : 0xCDB37F, opacity);
            pixels.fill(left + 4, top + 6, 1, HEIGHT - 12, edge);
            // The two border lines sit at columns 4 and 75, the body's outermost columns.
            pixels.fill(left + WIDTH - 5, top + 6, 1, HEIGHT - 12, edge);
            Random random = new Random(seed);
            // Each speckle draws from the seeded Random in a fixed order (a boolean, then x, y and
            // width), so changing SPECKLES or that order moves every speckle on every card.
            // Speckles land at columns 5–74 and rows 7–112, and are 1 or 2 px wide.
            for (int i = 0; i < SPECKLES; i++) {
                boolean darkFleck = random.nextBoolean();
                pixels.fill(left + 5 + random.nextInt(WIDTH - 10),
                        top + 7 + random.nextInt(HEIGHT - 14),
                        1 + random.nextInt(2), 1,
                        ColorUtil.withAlpha(darkFleck ? 0xA0783C : 0xFFFFFF,
                                (darkFleck ? 0.12f : 0.10f) * opacity));
            }
            // The rolls are drawn last, so they overlap the body's first and last rows (6 and
            // 113).
            drawRoll(pixels, left, top, opacity);
            drawRoll(pixels, left, top + HEIGHT - ROLL_HEIGHT, opacity);
        });
    }

    /** One edge roll: shaded rows across the scroll, with a knob and its highlight at each end. */
    private static void drawRoll(BoardDrawing.PixelSink pixels, float left, float rollTop, float opacity) {
        for (int i = 0; i < ROLL_SHADES.length; i++) {
            // The loop runs over ROLL_SHADES.length, not ROLL_HEIGHT, so adding or removing a
            // shade changes how tall the drawn roll is.
            pixels.fill(left + 3, rollTop + i, WIDTH - 6, 1, ColorUtil.withAlpha(ROLL_SHADES[i], opacity));
        }
        int shadowEnd = ColorUtil.withAlpha(0x3A2716, opacity);
        int catchLight = ColorUtil.withAlpha(0x6B4A2A, opacity);
        // Knob ends are 3 px wide on rows 1–5 of the roll, matching the end fills in drawShade.
        pixels.fill(left, rollTop + 1, 3, ROLL_HEIGHT - 2, shadowEnd);
        pixels.fill(left + WIDTH - 3, rollTop + 1, 3, ROLL_HEIGHT - 2, shadowEnd);
        // The highlight is a 1 px column, 1 px in from each outer edge, on rows 2–4.
        pixels.fill(left + 1, rollTop + 2, 1, ROLL_HEIGHT - 4, catchLight);
        pixels.fill(left + WIDTH - 2, rollTop + 2, 1, ROLL_HEIGHT - 4, catchLight);
    }

}
