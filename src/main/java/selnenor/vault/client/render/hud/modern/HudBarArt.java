/*
 * Builds one 128x256 atlas texture at runtime from the frame, fill and XP line art, then draws
 * every bar piece as a quad cut from that atlas. The first draw builds the atlas, and it is
 * rebuilt whenever the texture registered under its id is missing. Frame and empty XP art are
 * copied as they are. The fill and XP fill art are copied once per bar kind, recoloured through a
 * grey-to-tint ramp. The span methods stretch art to any width: they keep one-pixel end caps and
 * repeat the middle at natural size instead of scaling it.
 */
package selnenor.vault.client.render.hud.modern;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Matrix4f;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.helper.ScreenDrawHelper;
import selnenor.vault.client.gui.screen.player.board.BoardFrames;
import selnenor.vault.client.util.color.ColorUtil;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The bar art: an atlas built at runtime from the frame, fill and XP textures, with the fills
 * tinted once per bar kind. A texture that cannot be read is replaced by flat fallback art.
 */
@OnlyIn(Dist.CLIENT)
public final class HudBarArt {
    /**
     * The fill sits one pixel inside the frame on every side (83 - 2 = 81, 10 - 2 = 8), which is
     * why every fill draw offsets by +1 in x and y.
     */
    public static final int FRAME_WIDTH = 83;
    public static final int FRAME_HEIGHT = 10;
    public static final int FILL_WIDTH = 81;
    public static final int FILL_HEIGHT = 8;

    /** Size of the XP line and of its fill. */
    public static final int XP_WIDTH = 81;
    /**
     * Same one-pixel inset for the XP line: its fill is 81 - 2 = 79 wide and 5 - 2 = 3 tall.
     */
    public static final int XP_HEIGHT = 5;
    public static final int XP_FILL_WIDTH = 79;
    public static final int XP_FILL_HEIGHT = 3;

    /**
     * Id of the generated atlas; no file exists behind it, since build() registers a dynamic
     * texture under this name.
     */
    private static final ResourceLocation ATLAS = VaultMod.id("hud_modern_bars");

    private static final ResourceLocation FRAME_TEXTURE = VaultMod.id("textures/gui/hud/modern/bar_frame.png");
    private static final ResourceLocation FILL_TEXTURE = VaultMod.id("textures/gui/hud/modern/bar_fill.png");
    private static final ResourceLocation XP_EMPTY_TEXTURE = VaultMod.id("textures/gui/hud/modern/xp_half_empty.png");
    private static final ResourceLocation XP_FILL_TEXTURE = VaultMod.id("textures/gui/hud/modern/xp_half_fill.png");

    /**
     * The grey level that ramp maps exactly onto the tint; darker greys shade toward black and
     * lighter ones toward white.
     */
    private static final int FACE_GREY = 142;

    /**
     * Atlas layout: frame in rows 0-9, empty XP line in rows 10-14, bar fills from row 16 in 8-row
     * strips per kind ordinal, XP fills from row 128 in 3-row strips.
     */
    private static final int ATLAS_WIDTH = 128;
    private static final int ATLAS_HEIGHT = 256;

    /**
     * Bar fill strips run from row 16 up to row 128, so at most (128 - 16) / 8 = 14 kinds fit
     * before they would overlap the XP fill strips.
     */
    private static final int XP_EMPTY_Y = 10;
    private static final int BAR_FILLS_Y = 16;
    private static final int XP_FILLS_Y = 128;

    // opaque fallback colors, used when the art cannot be read
    private static final int FALLBACK_OUTLINE = 0xFF0C0A0A;
    private static final int FALLBACK_BACKGROUND = 0xFF262222;

    // the one-pixel end columns stay whole, everything between is tiled
    private static final int FRAME_TILE_U = 1;
    /** Widest tile handed to one draw call. */
    private static final int SPAN_TILE_WIDTH = 80;

    /**
     * Set only after the atlas is registered, so a build that throws is tried again on the next
     * draw.
     */
    private static boolean built;

    private HudBarArt() {
    }

    /** The flat `83x10` frame, slot 0 of the atlas. */
    public static void drawFrame(PoseStack poseStack, float left, float top, float alpha) {
        // Source 0,0 at natural size copies the whole frame slot one to one.
        blit(poseStack, left, top, FRAME_WIDTH, FRAME_HEIGHT, 0, 0, alpha);
    }

    /** The kind's fill covering the bar pixels from `fromPixel` to `toPixel`, under a frame. */
    public static void drawBarFill(PoseStack poseStack, HudBarKind kind, float fromPixel, float toPixel,
            float frameLeft, float frameTop, float alpha) {
        // Pixel bounds are rounded and clamped to 0..81. For example 10.4..50.6 becomes 10..51, a
        // 41-pixel strip; an empty or inverted range draws nothing.
        int from = Math.max(0, Math.round(fromPixel));
        int to = Math.min(FILL_WIDTH, Math.round(toPixel));
        if (to <= from) {
            return;
        }
        // The source u equals `from`, so a partial fill shows the same art columns it would show
        // inside a full bar. The kind ordinal selects the 8-row strip.
        blit(poseStack, frameLeft + 1 + from, frameTop + 1, to - from, FILL_HEIGHT,
                from, BAR_FILLS_Y + kind.ordinal() * FILL_HEIGHT, alpha);
    }

    /**
     * The frame drawn out to an exact pixel width. The one-pixel end columns stay whole and only
     * the interior is tiled.
     */
    public static void drawFrameSpan(PoseStack poseStack, float left, float top, int pixelWidth, float alpha) {
        // Widths under 2 draw nothing. Exactly 2 draws only the two end caps, because the interior
        // width is 0 and tiling adds no columns.
        if (pixelWidth < 2 * FRAME_TILE_U) {
            return;
        }
        // The left cap is frame column 0 at full height.
        blit(poseStack, left, top, FRAME_TILE_U, FRAME_HEIGHT, 0, 0, alpha);
        // For a 200-pixel span the interior is 198, tiled as 80 + 80 + 38 from frame columns
        // 1..80.
        int interior = pixelWidth - 2 * FRAME_TILE_U;
        tileColumns(poseStack, left + FRAME_TILE_U, top, interior, FRAME_HEIGHT,
                FRAME_TILE_U, 0, alpha);
        // The right cap is the frame's last column, 82, placed on the span's last pixel.
        blit(poseStack, left + pixelWidth - FRAME_TILE_U, top, FRAME_TILE_U, FRAME_HEIGHT,
                FRAME_WIDTH - FRAME_TILE_U, 0, alpha);
    }

    /** The kind's fill drawn out to an exact pixel width, under a frame. */
    public static void drawBarFillSpan(PoseStack poseStack, HudBarKind kind, float frameLeft, float frameTop,
            int pixelWidth, float alpha) {
        // The fill is tiled from u 0 in 80-pixel pieces. The width is not clamped, so it should
        // match the frame span minus its two end columns.
        tileColumns(poseStack, frameLeft + 1, frameTop + 1, pixelWidth, FILL_HEIGHT,
                0, BAR_FILLS_Y + kind.ordinal() * FILL_HEIGHT, alpha);
    }

    /** Tiles with the default tile width. */
    private static void tileColumns(PoseStack poseStack, float left, float y, int width, int height,
            int sourceU, int sourceV, float alpha) {
        tileColumns(poseStack, left, y, width, height, sourceU, sourceV, SPAN_TILE_WIDTH, alpha);
    }

    /**
     * Cover `width` by repeating the source at its natural size and clipping the last column,
     * instead of stretching one tile over the whole row.
     */
    private static void tileColumns(PoseStack poseStack, float left, float y, int width, int height,
            int sourceU, int sourceV, int tileWidth, float alpha) {
        // `drawn` steps by a whole tile even after a clipped last piece, which only ends the loop.
        // A width of 0 or less draws nothing.
        int drawn = 0;
        while (drawn < width) {
            // The last piece is clipped, not squeezed: width 198 with tile 80 gives spans 80, 80,
            // 38.
            int span = Math.min(tileWidth, width - drawn);
            blit(poseStack, left + drawn, y, span, height, sourceU, sourceV, alpha);
            drawn += tileWidth;
        }
    }

    /** The empty XP line drawn out to an exact pixel width. */
    public static void drawXpEmptySpan(PoseStack poseStack, float left, float top, int pixelWidth, float alpha) {
        // At the natural 81-pixel width, the whole XP slot is drawn in one quad.
        if (pixelWidth == XP_WIDTH) {
            drawXpEmpty(poseStack, left, top, alpha);
            return;
        }
        blit(poseStack, left, top, 1, XP_HEIGHT, 0, XP_EMPTY_Y, alpha);
        // The interior is tiled from XP column 1 in 79-wide pieces. The caps come from columns 0
        // and 80, so the outline ends stay one pixel wide at any width.
        tileColumns(poseStack, left + 1, top, pixelWidth - 2, XP_HEIGHT,
                1, XP_EMPTY_Y, XP_FILL_WIDTH, alpha);
        blit(poseStack, left + pixelWidth - 1, top, 1, XP_HEIGHT,
                XP_WIDTH - 1, XP_EMPTY_Y, alpha);
    }

    /** The filled part of the XP line, tiled in 79px pieces, tinted for the bar kind. */
    public static void drawXpFillSpan(PoseStack poseStack, HudBarKind kind, int filledPixels,
            float emptyLeft, float emptyTop, float alpha) {
        // Nothing to draw for zero or negative progress.
        if (filledPixels <= 0) {
            return;
        }
        // Unlike drawXpFill there is no 79-pixel cap here; longer fills repeat the kind's XP fill
        // strip every 79 pixels.
        tileColumns(poseStack, emptyLeft + 1, emptyTop + 1, filledPixels, XP_FILL_HEIGHT,
                0, XP_FILLS_Y + kind.ordinal() * XP_FILL_HEIGHT, XP_FILL_WIDTH, alpha);
    }

    /** The empty `81x5` XP line. */
    public static void drawXpEmpty(PoseStack poseStack, float left, float top, float alpha) {
        blit(poseStack, left, top, XP_WIDTH, XP_HEIGHT, 0, XP_EMPTY_Y, alpha);
    }

    /** The progress, drawn over the same region, one pixel inside the outline. */
    public static void drawXpFill(PoseStack poseStack, HudBarKind kind, int filledPixels,
            float emptyLeft, float emptyTop, float alpha) {
        // Progress is clamped to the 79-pixel fill slot, so the fill never runs past the outline.
        int filled = Math.min(XP_FILL_WIDTH, filledPixels);
        if (filled <= 0) {
            return;
        }
        blit(poseStack, emptyLeft + 1, emptyTop + 1, filled, XP_FILL_HEIGHT,
                0, XP_FILLS_Y + kind.ordinal() * XP_FILL_HEIGHT, alpha);
    }

    private static void blit(PoseStack poseStack, float x, float y, int width, int height, int u, int v, float alpha) {
        // Near-invisible draws are skipped before any state change or atlas build.
        if (alpha <= 0.003f) {
            return;
        }
        // Building is lazy, so the first visible draw pays for reading the textures.
        ensureBuilt();

        Matrix4f pose = poseStack.m_85850_().m_85861_();
        float alphaNow = Math.min(1.0f, alpha);
        // The vertex colour stays white so the art keeps its own colours; only the alpha, clamped
        // to 1, fades it.
        int white = ColorUtil.withAlpha(0xFFFFFF, alphaNow);

        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        RenderSystem.m_157427_(GameRenderer::m_172814_);
        RenderSystem.m_157456_(0, ATLAS);

        // UVs are atlas pixels over atlas size: u 1, width 80 maps to 1/128..81/128.
        ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_, buffer ->
                ScreenDrawHelper.texturedQuad(buffer, pose, x, y, 0.0f, width, height,
                        u / (float) ATLAS_WIDTH, v / (float) ATLAS_HEIGHT,
                        (u + width) / (float) ATLAS_WIDTH, (v + height) / (float) ATLAS_HEIGHT,
                        white));
    }

    private static void ensureBuilt() {
        // Rebuilds when never built, or when the texture lookup for the atlas id returns null, for
        // example after the texture has been released.
        if (!built || Minecraft.m_91087_().m_91097_().m_174786_(ATLAS, null) == null) {
            build();
        }
    }

    private static void build() {
        // Each slot falls back on its own: the frame and empty XP line get the outlined fallback,
        // the two fills get the flat grey one.
        int[] frame = readOr(FRAME_TEXTURE, FRAME_WIDTH, FRAME_HEIGHT, true);
        int[] fill = readOr(FILL_TEXTURE, FILL_WIDTH, FILL_HEIGHT, false);
        int[] xpEmpty = readOr(XP_EMPTY_TEXTURE, XP_WIDTH, XP_HEIGHT, true);
        int[] xpFill = readOr(XP_FILL_TEXTURE, XP_FILL_WIDTH, XP_FILL_HEIGHT, false);

        NativeImage image = new NativeImage(ATLAS_WIDTH, ATLAS_HEIGHT, true);
        // Every pixel is cleared to 0, so gaps between slots and skipped transparent source pixels
        // stay fully transparent.
        image.m_84997_(0, 0, ATLAS_WIDTH, ATLAS_HEIGHT, 0);

        // A negative tint means the art is copied untinted.
        paint(image, frame, FRAME_WIDTH, 0, 0, -1);
        paint(image, xpEmpty, XP_WIDTH, 0, XP_EMPTY_Y, -1);
        // Each kind gets its own tinted copy, placed at its ordinal's strip, so drawing only needs
        // to pick rows.
        for (HudBarKind kind : HudBarKind.values()) {
            int rgb = kind.tintRgb();
            paint(image, fill, FILL_WIDTH, 0, BAR_FILLS_Y + kind.ordinal() * FILL_HEIGHT, rgb);
            paint(image, xpFill, XP_FILL_WIDTH, 0, XP_FILLS_Y + kind.ordinal() * XP_FILL_HEIGHT, rgb);
        }

        // Registering under the same id replaces any previous atlas, and `built` is set only after
        // that succeeds.
        Minecraft.m_91087_().m_91097_().m_118495_(ATLAS, new DynamicTexture(image));
        built = true;
    }

    private static int[] readOr(ResourceLocation texture, int width, int height, boolean frame) {
        // The `frame` flag only picks which fallback to synthesise when the pixels cannot be read.
        return BoardFrames.readPixels(texture, width, height)
                .orElseGet(() -> frame ? fallbackFrame(width, height) : fallbackFill(width, height));
    }

    private static void paint(NativeImage image, int[] pixels, int width, int originX, int originY, int tintRgb) {
        for (int i = 0; i < pixels.length; i++) {
            int argb = pixels[i];
            // Fully transparent source pixels are skipped, leaving the cleared atlas underneath.
            if (argb >>> 24 == 0) {
                continue;
            }
            // Tinting keeps the source alpha and replaces RGB with the ramp of the pixel's grey
            // level.
            int rgb = tintRgb < 0 ? argb : (argb & 0xFF000000) | ramp(grey(argb), tintRgb);
            // Pixels are row-major, so index i lands at (i % width, i / width): i = 90 with width
            // 83 goes to (7, 1). The colour is reordered to ABGR before being written.
            image.m_84988_(originX + i % width, originY + i / width, ColorUtil.argbToAbgr(rgb));
        }
    }

    private static int grey(int argb) {
        // A plain integer mean of R, G and B: (200 + 100 + 0) / 3 = 100.
        return ((argb >> 16 & 0xFF) + (argb >> 8 & 0xFF) + (argb & 0xFF)) / 3;
    }

    /** Maps a grey level onto the tint: black up to the tint at the face grey, then toward white. */
    static int ramp(int grey, int tintRgb) {
        int tr = tintRgb >> 16 & 0xFF;
        int tg = tintRgb >> 8 & 0xFF;
        int tb = tintRgb & 0xFF;
        // At or below the face grey the tint is scaled toward black: grey 71 with tint 0xFF0000
        // gives t = 0.5 and red 128.
        if (grey <= FACE_GREY) {
            float t = grey / (float) FACE_GREY;
            return Math.round(tr * t) << 16 | Math.round(tg * t) << 8 | Math.round(tb * t);
        }
        // brighter than the face grey blends the tint toward white
        float t = (grey - FACE_GREY) / (float) (255 - FACE_GREY);
        return Math.round(tr + (255 - tr) * t) << 16
                | Math.round(tg + (255 - tg) * t) << 8
                | Math.round(tb + (255 - tb) * t);
    }

    /** Flat one-pixel outline that keeps the rectangle readable with no art present. */
    private static int[] fallbackFrame(int width, int height) {
        // For the 83x10 frame, index 83 is (0, 1) and so part of the outline; index 84 is (1, 1)
        // and gets the background.
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int x = i % width;
            int y = i / width;
            boolean edge = x == 0 || y == 0 || x == width - 1 || y == height - 1;
            pixels[i] = edge ? FALLBACK_OUTLINE : FALLBACK_BACKGROUND;
        }
        return pixels;
    }

    /** Flat grey face that takes the bar color the same way the real fills do. */
    private static int[] fallbackFill(int width, int height) {
        int[] pixels = new int[width * height];
        // 0x8E is 142, the same as FACE_GREY, so ramp returns exactly the kind's tint for every
        // fallback fill pixel.
        int face = 0xFF8E8E8E;
        Arrays.fill(pixels, face);
        return pixels;
    }
}
