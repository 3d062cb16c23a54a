/*
 * Draws a vertical stack of side buttons each frame and routes presses to each button's own
 * onClick, adding a scale pop on the way. A draw records every button's top by id and the column's
 * left edge, and note and refuse look these up later, so they work only for ids drawn at least
 * once. Art buttons are placed here by hand with a pose transform, while glyph and item buttons go
 * through OptionsWidgets. press is the single path that starts a button's pop pulse and runs its
 * callback.
 */
package selnenor.vault.client.gui.screen.canvas;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.element.ButtonElement;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.PixelGlyph;
import selnenor.vault.client.gui.screen.greed.GreedScreenEffects;
import selnenor.vault.client.gui.screen.options.ui.IconLook;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * A column of side buttons: art buttons, glyph buttons and item toggles, with a shared
 * pop-on-press animation and one refuse path (shake + note).
 *
 * <p>Buttons are listed top to bottom and auto-stacked; {@link #note} floats a note beside the
 * named button.
 */
public final class CanvasSideButtons {
    public static final int ROOM = 20;
    /** The button's hit size. */
    public static final int SIZE = 18;
    /** Vertical distance between stacked buttons. */
    public static final int SPACING = 22;
    /** Press bump: up to 1.25x, Easing.BUMP. */
    private static final long POP_MS = 300L;
    /**
     * The drawn scale is 1 + 0.25 × BUMP(progress).
     */
    private static final float POP_GROWTH = 0.25f;
    /** Floating note rise. */
    private static final long NOTE_RISE_MS = 1100L;
    private static final float NOTE_RISE = 12f;
    /**
     * A note starts 5px below its button's top.
     */
    private static final int NOTE_OFFSET_Y = 5;
    private static final int NOTE_GAP = 4;
    /**
     * Prefixed pulse keys keep a button's pop apart from any other pulse keyed by the same id.
     */
    private static final String POP_PREFIX = "sidePop:";

    /** One side button; it draws as art, glyph or item, whichever is set first. */
    public record SideButton(
            /* Hit id. */
            String id,
            /* The button art; null for glyph- or item-drawn buttons. */
            @Nullable ButtonElement.ButtonTextures art,
            /* The pixel-art glyph of a glyph button. */
            @Nullable PixelGlyph glyph,
            /* The glyph's colour. */
            int glyphRgb,
            /* The item of an item-drawn button. */
            ItemStack icon,
            boolean enabled,
            /* Art: take the highlighted cell; item: draw the icon in full colour. */
            boolean highlighted,
            Runnable onClick,
            List<Component> tooltip) {

        /** An art button. */
        public static SideButton art(
                String id,
                ButtonElement.ButtonTextures art,
                boolean enabled,
                boolean highlighted,
                Runnable onClick,
                List<Component> tooltip) {
            // An art button carries no glyph, so draw always picks the art branch for it.
            return new SideButton(id, art, null, -1, ItemStack.f_41583_, enabled, highlighted, onClick, tooltip);
        }

        /** An item-drawn button (no art, no glyph), highlighted = on. */
        public static SideButton itemToggle(
                String id, ItemStack icon, boolean highlighted, Runnable onClick, List<Component> tooltip) {
            // Item toggles are always enabled; highlighted picks the full-colour look.
            return new SideButton(id, null, null, -1, icon, true, highlighted, onClick, tooltip);
        }

        /** A glyph button. */
        public static SideButton glyph(
                String id, PixelGlyph glyph, int glyphRgb, boolean enabled, Runnable onClick, List<Component> tooltip) {
            // Glyph buttons are never highlighted.
            return new SideButton(id, null, glyph, glyphRgb, ItemStack.f_41583_, enabled, false, onClick, tooltip);
        }
    }

    private final OptionsCanvas canvas;
    private final OptionsInput input;
    private final GreedScreenEffects effects;
    private final OptionsWidgets widgets;
    /** id → the last drawn top (so {@link #note} can anchor). */
    private final Map<String, Float> drawnTopByButton = new HashMap<>();

    /**
     * Left edge of the last draw, shared by every note.
     */
    private float drawnLeft;

    public CanvasSideButtons(
            OptionsCanvas canvas, OptionsInput input, GreedScreenEffects effects, OptionsWidgets widgets) {
        this.canvas = canvas;
        this.input = input;
        this.effects = effects;
        this.widgets = widgets;
    }

    /** Draws the buttons stacked from {@code top} (the first button's top edge). */
    public void draw(float left, float top, List<SideButton> buttons, long now) {
        this.drawnLeft = left;
        for (int i = 0; i < buttons.size(); i++) {
            SideButton button = buttons.get(i);
            // 22px spacing with 18px buttons leaves a 4px gap.
            float y = top + i * SPACING;
            // Recorded before drawing, so a button that falls through all three branches still
            // anchors notes.
            drawnTopByButton.put(button.id(), y);
            // Precedence is art, then glyph, then icon.
            if (button.art() != null) drawArtButton(button, left, y, now);
            else if (button.glyph() != null) drawGlyphButton(button, left, y, now);
            else if (!button.icon().m_41619_()) drawItemButton(button, left, y, now);
        }
    }

    /** Floats a rising note beside the named button. */
    public void note(String buttonId, String text, int rgb) {
        Float y = drawnTopByButton.get(buttonId);
        // An id that was never drawn gets no note, silently.
        if (y == null) return;
        // Places the text's midpoint half its width plus 4px left of the column. For example, a
        // 30px text at left 100 gives x 81.
        float x = drawnLeft - canvas.textWidth(text) / 2f - NOTE_GAP;
        effects.pop(text, x, y + NOTE_OFFSET_Y, rgb, 1f, 1f, NOTE_RISE, NOTE_RISE_MS, input.now());
    }

    /** The shared refuse path: the button shakes and the reason floats beside it. */
    public void refuse(String buttonId, String reason, int rgb) {
        // Keyed by the button id, which every draw method reads back through shakeOffset.
        effects.shake(buttonId, input.now());
        note(buttonId, reason, rgb);
    }

    private void drawArtButton(SideButton button, float left, float top, long now) {
        boolean hovered = input.isHovered(button.id());
        boolean down = input.isPressed(button.id());
        // Picks the cell from disabled, lit (hovered or highlighted) and pressed.
        TextureAtlasRegion region = button.art()
                .selectTexture(!button.enabled(), hovered || button.highlighted(), down);
        // Pop-on-press scales about the button's centre.
        float pop = input.pulseProgress(POP_PREFIX + button.id(), POP_MS);
        // When no pulse runs, progress is negative and the scale stays 1.
        float scale = pop < 0f ? 1f : 1f + POP_GROWTH * Easing.BUMP.calc(pop);
        // Shake moves only the sprite; the hit below stays at the unshaken left.
        float shown = left + effects.shakeOffset(button.id(), now);
        PoseStack pose = canvas.pose();
        pose.m_85836_();
        // With the pivot at the button's centre, scaling grows the sprite evenly on all sides.
        pose.m_85837_(shown + SIZE / 2f, top + SIZE / 2f, 0.0);
        pose.m_85841_(scale, scale, 1f);
        canvas.sprite(region, -SIZE / 2f, -SIZE / 2f);
        pose.m_85849_();
        // The hit rect is the fixed 18px square, unaffected by pop or shake.
        input.hit(canvas, button.id(), left, top, SIZE, SIZE)
                .onClick(() -> click(button))
                .tooltip(button::tooltip);
    }

    private void drawGlyphButton(SideButton button, float left, float top, long now) {
        // Clicks go straight to press, not click.
        widgets.glyphButton(button.id(), button.glyph(), left + effects.shakeOffset(button.id(), now), top, SIZE)
                .disabled(!button.enabled())
                .glyphRgb(button.glyphRgb())
                .onClick(() -> press(button))
                .tooltip(button::tooltip)
                .draw();
    }

    private void drawItemButton(SideButton button, float left, float top, long now) {
        widgets.button(button.id(), "", left + effects.shakeOffset(button.id(), now), top, SIZE, SIZE)
                .icon(button.icon(), button.highlighted() ? IconLook.NORMAL : IconLook.GREYSCALE_FADED)
                .disabled(!button.enabled())
                .onDisabledClick(() -> effects.shake(button.id(), input.now()))
                .onClick(() -> press(button))
                .tooltip(button::tooltip)
                .draw();
    }

    private void click(SideButton button) {
        // A disabled art button shakes and stops: no sound, no pop and no callback.
        if (!button.enabled()) {
            effects.shake(button.id(), input.now());
            return;
        }
        OptionsWidgets.playClick();
        press(button);
    }

    private void press(SideButton button) {
        // The pulse starts before the callback runs.
        input.pulse(POP_PREFIX + button.id());
        button.onClick().run();
    }
}
