package selnenor.vault.client.gui.screen.options;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.button.VaultButtonTint;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.screen.options.entry.ColourEntry;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;

import java.awt.Color;

import net.minecraft.util.Mth;

/**
 * HSB colour-picker popup for a {@link ColourEntry}.
 *
 * <p>Drawn next to the chip that opened it; clicking anywhere off the panel closes it.
 */
public final class ColourPicker {
    private static final int WIDTH = 150;
    private static final int HEIGHT = 118;
    private static final int PLANE_SIZE = 64;
    private static final int HUE_BAR_WIDTH = 8;
    private static final int PRESET_SIZE = 12;
    /**
     * One pixel more than PRESET_SIZE, leaving a 1px gap between swatches.
     */
    private static final int PRESET_STEP = 13;
    private static final int PRESETS_PER_ROW = 4;
    /** Open animation: scale grows 0.94 → 1 over 140ms while the opacity eases in, scaled about the top centre. */
    private static final float OPEN_SCALE_FROM = 0.94F;

    /** Preset swatches, as RGB without the alpha byte. */
    private static final int[] PRESETS = {
            0xFFFFFF, 0xAAAAAA, 0xFF5555, 0xFFAA00,
            0xFFFF55, 0x55FF55, 0x55FFFF, 0x5555FF,
            0xFF55FF, 0xAA00AA, 0x00AA00, 0x000000,
    };

    /** Colour stops of the hue bar, top to bottom, covering a full hue cycle. */
    private static final int[] HUE_STOPS = {
            0xFF0000, 0xFFFF00, 0x00FF00, 0x00FFFF, 0x0000FF, 0xFF00FF, 0xFF0000
    };

    /**
     * Gradient corners take ARGB, so RGB values are OR'd with this; the plain fill calls here pass
     * RGB without alpha.
     */
    private static final int OPAQUE = 0xFF000000;

    private final ColourEntry entry;
    /** Screen position of the chip that opened the picker; the panel is placed relative to it. */
    private final float anchorX;
    private final float anchorY;
    /** Timestamp the picker was opened, for the open animation. */
    private final long openedAtMs;
    /**
     * The picker's state is kept as HSB, each component in 0..1. The entry only receives the
     * derived RGB, so the hue survives when saturation or brightness are dragged to 0.
     */
    private float hue;
    private float saturation;
    private float brightness;

    /**
     * @param anchorX the x position of the opening chip
     * @param anchorY the y position of the opening chip
     */
    public ColourPicker(ColourEntry entry, float anchorX, float anchorY, long openedAtMs) {
        this.entry = entry;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.openedAtMs = openedAtMs;
        this.loadFrom(entry.rgb());
    }

    private void loadFrom(int rgb) {
        float[] hsb = Color.RGBtoHSB(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, null);
        this.hue = hsb[0];
        this.saturation = hsb[1];
        this.brightness = hsb[2];
    }

    /** Draws the picker and routes its input. Call after the rest of the menu so it stays on top. */
    public void draw(OptionsMenu menu, int guiWidth, int guiHeight, Runnable close) {
        OptionsCanvas canvas = menu.canvas();
        OptionsInput input = menu.input();
        int pad = 7;
        // The panel's right edge sits 20px past the anchor; it flips above the anchor if it would run off the bottom.
        float x = this.anchorX - WIDTH + 20;
        // By default the panel opens below the anchor, a section height plus 4px down.
        float y = this.anchorY + OptionsMenu.SECTION_HEIGHT + 4;
        if (y + HEIGHT > guiHeight - 4) {
            y = this.anchorY - HEIGHT - 2;
        }
        x = Mth.m_14036_(x, 4, guiWidth - WIDTH - 4);

        // Clicking anywhere off the panel dismisses it. The backdrop spans the menu and is
        // registered before the panel so the panel's own hits win.
        input.hit(canvas, "picker:backdrop", 0, 0, guiWidth, guiHeight).onClick(close);
        // The panel body swallows clicks so they never fall through to the widgets behind.
        input.hit(canvas, "picker:body", x, y, WIDTH, HEIGHT).onClick(() -> {});

        // Expand from the anchor side (a subtle ~6% scale), with the opacity easing in.
        float reveal = Easing.EASE_OUT_CUBIC.calc(Mth.m_14036_((input.now() - this.openedAtMs) / 140.0F, 0, 1));
        PoseStack pose = canvas.pose();
        pose.m_85836_();
        // reveal 0 gives 0.94, 0.5 gives 0.97, and 1 gives full size.
        float scale = OPEN_SCALE_FROM + (1 - OPEN_SCALE_FROM) * reveal;
        // Translate, scale, then translate back, so the scale is about the panel's top centre and
        // not the canvas origin. This order must be kept.
        pose.m_85837_(x + WIDTH / 2.0F, y, 0);
        pose.m_85841_(scale, scale, 1);
        pose.m_85837_(-(x + WIDTH / 2.0F), -y, 0);
        // This opacity and the pose push above must be popped at the end of draw(); a return
        // before then would leave them applied to everything drawn later.
        canvas.pushOpacity(reveal);

        canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, x, y, WIDTH, HEIGHT);
        canvas.text(canvas.fitText(this.entry.label(), WIDTH - pad * 2 - 2), x + pad, y + 6, 0x3F3F3F, false);

        float px = x + pad;
        float py = y + 17;
        this.drawPlane(menu, px, py);

        float barX = px + PLANE_SIZE + 4;
        this.drawHueBar(menu, barX, py);

        float previewX = barX + HUE_BAR_WIDTH + 6;
        this.drawPresets(menu, previewX, py);

        // Current-colour swatch below the presets, with its hex value underneath.
        int rgb = this.entry.rgb();
        // A 51×14 black box with a 49×12 colour fill inside gives a 1px border.
        canvas.fill(previewX, py + 42, 51, 14, 0x000000);
        canvas.fill(previewX + 1, py + 43, 49, 12, rgb);
        canvas.text(ColourEntry.hex(rgb), previewX, py + 58, 0x3F3F3F, false);

        // Default goes through loadFrom and apply, so the HSB state stays in step and the change
        // notification fires like any other edit.
        menu.widgets().button("picker:default", "Default", x + pad, y + HEIGHT - 18 - 8, 64, 20)
                .onClick(() -> {
                    this.loadFrom(this.entry.defaultRgb());
                    this.apply(menu);
                })
                .draw();
        menu.widgets().button("picker:done", "Done", x + WIDTH - pad - 50, y + HEIGHT - 18 - 8, 50, 20)
                .tint(VaultButtonTint.CONFIRM)
                .onClick(close)
                .draw();

        // End the open animation before returning, so anything drawn after isn't affected.
        canvas.popOpacity();
        pose.m_85849_();
    }

    /** The big SV square: white→pure-hue left-to-right, transparent→black top-to-bottom, with a free-position cursor. */
    private void drawPlane(OptionsMenu menu, float px, float py) {
        OptionsCanvas canvas = menu.canvas();
        OptionsInput input = menu.input();
        int pureHue = Color.HSBtoRGB(this.hue, 1, 1) & 0xFFFFFF;
        canvas.fill(px - 1, py - 1, PLANE_SIZE + 2, PLANE_SIZE + 2, 0x000000);
        canvas.gradient(px, py, PLANE_SIZE, PLANE_SIZE,
                0xFFFFFFFF, OPAQUE | pureHue,
                OPAQUE | pureHue, 0xFFFFFFFF);
        canvas.gradient(px, py, PLANE_SIZE, PLANE_SIZE,
                0x00000000, 0x00000000,
                OPAQUE, OPAQUE);

        // Scaled by PLANE_SIZE - 1 so saturation 1 lands on the last pixel column (63), not one
        // past the plane. For example, 0.5 gives round(31.5) = 32.
        float cursorX = px + Math.round(this.saturation * (PLANE_SIZE - 1));
        float cursorY = py + Math.round((1 - this.brightness) * (PLANE_SIZE - 1));
        canvas.fill(cursorX - 2, cursorY, 5, 1, 0xFFFFFF);
        canvas.fill(cursorX, cursorY - 2, 1, 5, 0xFFFFFF);
        canvas.fill(cursorX, cursorY, 1, 1, 0x000000);

        Runnable pick = () -> {
            // The mouse is in screen coordinates, so the plane is mapped through the canvas pose
            // (including the open-animation scale). Using PLANE_SIZE - 1 matches the cursor
            // mapping so the cursor stays under the mouse.
            OptionsCanvas.Rect plane = canvas.toScreen(px, py, PLANE_SIZE - 1, PLANE_SIZE - 1);
            this.saturation = Mth.m_14036_((float) ((input.mouseX() - plane.x()) / plane.width()), 0, 1);
            // Inverted because brightness is 1 at the top of the plane and 0 at the bottom.
            this.brightness = 1 - Mth.m_14036_((float) ((input.mouseY() - plane.y()) / plane.height()), 0, 1);
            this.apply(menu);
        };
        input.hit(canvas, "picker:plane", px, py, PLANE_SIZE, PLANE_SIZE).onDown(pick).onDrag(pick);
    }

    /** The hue strip: one vertical gradient per colour stop, so the ramp can't interpolate through grey. */
    private void drawHueBar(OptionsMenu menu, float barX, float py) {
        OptionsCanvas canvas = menu.canvas();
        OptionsInput input = menu.input();
        canvas.fill(barX - 1, py - 1, HUE_BAR_WIDTH + 2, PLANE_SIZE + 2, 0x000000);
        // 7 stops give 6 segments of 64 / 6 ≈ 10.67px each. Float bounds let the segments tile the
        // bar without gaps.
        int segments = HUE_STOPS.length - 1;
        for (int i = 0; i < segments; i++) {
            float top = py + PLANE_SIZE * i / (float) segments;
            float bottom = py + PLANE_SIZE * (i + 1) / (float) segments;
            int topRgb = HUE_STOPS[i];
            int bottomRgb = HUE_STOPS[i + 1];
            canvas.gradient(barX, top, HUE_BAR_WIDTH, bottom - top,
                    OPAQUE | topRgb, OPAQUE | topRgb,
                    OPAQUE | bottomRgb, OPAQUE | bottomRgb);
        }

        // Hue 0 sits at the top and values near 1 sit at the bottom.
        float cursorY = py + Math.round(this.hue * (PLANE_SIZE - 1));
        canvas.fill(barX - 1, cursorY, HUE_BAR_WIDTH + 2, 1, 0xFFFFFF);

        Runnable pick = () -> {
            OptionsCanvas.Rect bar = canvas.toScreen(barX, py, HUE_BAR_WIDTH, PLANE_SIZE);
            this.hue = Mth.m_14036_((float) ((input.mouseY() - bar.y()) / bar.height()), 0, 0.999F);
            this.apply(menu);
        };
        // The hit area is 1px wider on each side, matching the black border around the bar.
        input.hit(canvas, "picker:hue", barX - 1, py, HUE_BAR_WIDTH + 2, PLANE_SIZE)
                .onDown(pick)
                .onDrag(pick);
    }

    /** The preset swatch grid; a preset replaces the current colour outright. */
    private void drawPresets(OptionsMenu menu, float previewX, float py) {
        OptionsCanvas canvas = menu.canvas();
        OptionsInput input = menu.input();
        for (int i = 0; i < PRESETS.length; i++) {
            int preset = PRESETS[i];
            // 12 presets in rows of 4 give 3 rows. Index 5, for example, is column 1, row 1, at
            // offset (13, 13). The rows end 38px below py, so the swatch at py + 42 has a 4px gap
            // above it.
            float sx = previewX + (i % PRESETS_PER_ROW) * PRESET_STEP;
            float sy = py + (i / PRESETS_PER_ROW) * PRESET_STEP;
            String id = "picker:preset:" + i;
            canvas.fill(sx, sy, PRESET_SIZE, PRESET_SIZE, 0x000000);
            canvas.fill(sx + 1, sy + 1, PRESET_SIZE - 2, PRESET_SIZE - 2, preset);
            if (input.isHovered(id)) {
                canvas.outline(sx - 1, sy - 1, PRESET_SIZE + 2, PRESET_SIZE + 2, 0xFFFFFF, 1);
            }
            input.hit(canvas, id, sx, sy, PRESET_SIZE, PRESET_SIZE).onClick(() -> {
                OptionsWidgets.playClick();
                this.loadFrom(preset);
                this.apply(menu);
            });
        }
    }

    private void apply(OptionsMenu menu) {
        // Read before setRgb, because onEntryChanged expects the changed state from before the
        // change.
        boolean wasChanged = this.entry.isChanged();
        int rgb = Color.HSBtoRGB(this.hue, this.saturation, this.brightness) & 0xFFFFFF;
        // Many HSB values map to the same RGB. Listeners are only notified when the stored colour
        // actually differs, so small drags that don't change the colour don't repeat the callback.
        if (rgb != this.entry.rgb()) {
            this.entry.setRgb(rgb);
            menu.onEntryChanged(this.entry, wasChanged);
        }
    }
}
