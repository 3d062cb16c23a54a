/*
 * Builds and draws the option-page controls (buttons, glyph buttons, toggles, value cycles,
 * sliders, color swatches, text fields and scrollbars) and registers their hit regions with the
 * shared input, so that clicks, drags and wheel steps reach callbacks supplied by the caller. A
 * caller creates a control through a factory, configures it with chained setters, then calls draw
 * for it each frame. Hover, press, pulse and spring state are looked up in the input by the
 * control's string id. Button animation state lives in this object's map under the same id, so ids
 * must stay stable from frame to frame. Value-change pulses are read under the key built by
 * valueKey.
 */
package selnenor.vault.client.gui.screen.options.ui;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.button.VaultButtonMotion;
import selnenor.vault.client.gui.button.VaultButtonState;
import selnenor.vault.client.gui.button.VaultButtonTint;
import selnenor.vault.client.gui.button.VaultButtons;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.render.NineSlice;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.PixelGlyph;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Widget drawing and interaction for the options pages. Every element lays
 * out in canvas coordinates, is transformed by the canvas, then registered
 * as a hit region.
 */
public final class OptionsWidgets {

    // -- Metrics --------------------------------------------------------------

    public static final int CONTROL_HEIGHT = 20;
    /**
     * Toggle sprite size. The toggle's 22 by 13 hit box in Toggle.draw is this size plus 2 px per
     * side, but it is written as literals and is not derived from these constants.
     */
    public static final int TOGGLE_WIDTH = 18;
    public static final int TOGGLE_HEIGHT = 9;
    /**
     * Swatch insets add up to this size: the 14 px inner square at inset 3 (3+14+3) and the 12 px
     * fill at inset 4 (4+12+4) both span 20.
     */
    public static final int SWATCH_SIZE = CONTROL_HEIGHT;
    /**
     * Width of the full scrollbar groove; its handle sprite is drawn 1 px in from the left edge.
     */
    public static final int SCROLLBAR_WIDTH = 14;
    /**
     * The slim handle sprite is drawn one pixel narrower than this (6 px). The hit is one pixel
     * wider (8 px), starting 1 px to the left.
     */
    public static final int SLIM_SCROLLBAR_WIDTH = 7;

    // -- Chrome metrics -------------------------------------------------------

    private static final int KNOB_WIDTH = 8;
    /**
     * Pitch and volume handed to the hover sound instance in playHover.
     */
    private static final float HOVER_SOUND_PITCH = 2.0F;
    private static final float HOVER_SOUND_VOLUME = 0.1F;
    /**
     * The full scrollbar's handle travel is the groove height minus 2 px of border minus this. For
     * example, height 100 leaves 83 px of travel.
     */
    private static final int SCROLL_HANDLE_HEIGHT = 15;
    /**
     * Capped by the track height, so a 20 px track gets a 20 px handle and no travel.
     */
    private static final int SLIM_SCROLL_HANDLE_HEIGHT = 27;
    /**
     * The left arrow sits this far in from x. The right arrow starts at x + width - 4 - 4, so
     * width 100 puts it at x + 92.
     */
    private static final int CYCLE_ARROW_INSET = 4;
    /**
     * With a label icon, the label reserves this size plus the gap, 10 px in all, both when
     * fitting and when centring the text.
     */
    private static final int LABEL_ICON_SIZE = 8;
    private static final int LABEL_ICON_GAP = 2;
    /**
     * Opacity pushed around the label icon while the button is disabled; an enabled button pushes
     * 1.0.
     */
    private static final float DISABLED_LABEL_ICON_ALPHA = 0.5F;

    // -- Cycle animation ------------------------------------------------------

    private static final int CYCLE_TEXT_MARGIN = 11;
    /**
     * Starting offset of the sliding value text, multiplied by the last step's direction.
     * Direction -1 starts the text 7 px to the left.
     */
    private static final float CYCLE_SLIDE_PIXELS = 7.0F;

    // -- Plumbing -------------------------------------------------------------

    private final OptionsCanvas canvas;
    private final OptionsInput input;
    /**
     * One motion per control id, created on first use. No entry is removed in this class.
     */
    private final Map<String, VaultButtonMotion> buttonMotions = new HashMap<>();

    public OptionsWidgets(OptionsCanvas canvas, OptionsInput input) {
        this.canvas = canvas;
        this.input = input;
    }

    /**
     * Same sound at pitch 1.0.
     */
    public static void playClick() {
        playClick(1.0F);
    }

    /**
     * The pitch is passed unchanged into the sound instance factory; no volume is given here,
     * unlike playHover.
     */
    public static void playClick(float pitch) {
        Minecraft.m_91087_()
            .m_91106_()
            .m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, pitch));
    }

    /**
     * Uses the fixed hover pitch and volume constants; there is no per-call pitch.
     */
    public static void playHover() {
        Minecraft.m_91087_()
            .m_91106_()
            .m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12019_, HOVER_SOUND_PITCH, HOVER_SOUND_VOLUME));
    }

    public OptionsCanvas canvas() {
        return this.canvas;
    }

    public OptionsInput input() {
        return this.input;
    }

    /**
     * Precedence runs disabled, then pressed, then hovered, then idle. Disabled and hovered
     * together still give the disabled texture.
     */
    public static NineSlice.TextureRegion buttonTexture(boolean disabled, boolean pressed, boolean hovered) {
        if (disabled) {
            return ScreenTextures.BUTTON_EMPTY_DISABLED;
        } else if (pressed) {
            return ScreenTextures.BUTTON_EMPTY_PRESSED;
        } else {
            return hovered ? ScreenTextures.BUTTON_EMPTY_HOVER : ScreenTextures.BUTTON_EMPTY;
        }
    }

    /**
     * Two controls drawn with the same id share one motion, and so share its hover and squash
     * animation.
     */
    private VaultButtonMotion motionOf(String id) {
        return this.buttonMotions.computeIfAbsent(id, unused -> new VaultButtonMotion());
    }

    /**
     * Advances the motion once per call, with an active flag set for the hover and pressed states.
     * It then draws the base with coordinates rounded to whole pixels, the canvas pose and the
     * current canvas opacity.
     */
    private void drawButtonBase(String id, float x, float y, float width, float height, VaultButtonTint tint, VaultButtonState state) {
        VaultButtonMotion motion = this.motionOf(id);
        motion.frame(state == VaultButtonState.HOVER || state == VaultButtonState.PRESSED);
        VaultButtons.draw(
            this.canvas.pose(), Math.round(x), Math.round(y), 0.0F, Math.round(width), Math.round(height),
            tint, state, motion, this.canvas.opacity());
    }

    // -- Factories ------------------------------------------------------------

    public Button button(String id, String label, float x, float y, float width, float height) {
        // Factories only capture arguments; nothing is drawn or registered until draw is called on
        // the returned object.
        return new Button(id, label, x, y, width, height);
    }

    public GlyphButton glyphButton(String id, PixelGlyph glyph, float x, float y, float size) {
        return new GlyphButton(id, glyph, x, y, size);
    }

    public Toggle toggle(String id, boolean on, float x, float y) {
        return new Toggle(id, on, x, y);
    }

    public Cycle cycle(String id, String valueLabel, float x, float y, float width) {
        return new Cycle(id, valueLabel, x, y, width);
    }

    public Slider slider(String id, float fraction, String label, float x, float y, float width) {
        return new Slider(id, fraction, label, x, y, width);
    }

    public Swatch swatch(String id, int rgb, float x, float y) {
        return new Swatch(id, rgb, x, y);
    }

    /**
     * A one-frame button description. Geometry is fixed at creation and the rest is optional:
     * NEUTRAL tint, no click handlers, no tooltip, no icons.
     */
    public final class Button {

        private final String id;
        private final String label;
        private final float x;
        private final float y;
        private final float width;
        private final float height;
        private boolean disabled;
        private boolean selected;
        private VaultButtonTint tint = VaultButtonTint.NEUTRAL;
        /**
         * A negative value means the label color comes from the button state. A non-negative color
         * is used only while the button is enabled.
         */
        private int color = -1;
        private Runnable onClick;
        private Runnable onDisabledClick;
        private Supplier<List<Component>> tooltip;
        /**
         * When this stack passes the emptiness check, the label is drawn; otherwise this 16 px
         * icon replaces the label entirely and labelIcon is ignored.
         */
        private ItemStack icon = ItemStack.f_41583_;
        private IconLook iconLook = IconLook.NORMAL;
        /**
         * Small icon drawn to the left of the label text; it applies only when no main icon is
         * set.
         */
        private ItemStack labelIcon = ItemStack.f_41583_;

        private Button(String id, String label, float x, float y, float width, float height) {
            this.id = id;
            this.label = label;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public Button disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public Button selected(boolean selected) {
            this.selected = selected;
            return this;
        }

        public Button color(int color) {
            this.color = color;
            return this;
        }

        public Button tint(VaultButtonTint tint) {
            this.tint = tint;
            return this;
        }

        /**
         * Shorthand for the CONFIRM tint; purple below is shorthand for TRIAL.
         */
        public Button green() {
            return this.tint(VaultButtonTint.CONFIRM);
        }

        public Button purple() {
            return this.tint(VaultButtonTint.TRIAL);
        }

        public Button onClick(Runnable onClick) {
            this.onClick = onClick;
            return this;
        }

        public Button tooltip(Supplier<List<Component>> tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Button icon(ItemStack icon, IconLook look) {
            this.icon = icon;
            this.iconLook = look;
            return this;
        }

        public Button labelIcon(ItemStack labelIcon) {
            this.labelIcon = labelIcon;
            return this;
        }

        /** Click handler for the disabled state, e.g. to show why the action is unavailable. */
        public Button onDisabledClick(Runnable onDisabledClick) {
            this.onDisabledClick = onDisabledClick;
            return this;
        }

        /** Clicking fires a soft click + squash — unless the button is disabled, which stays silent. */
        public OptionsInput.Hit draw() {
            // A disabled button never counts as hovered, so it also never shows as pressed through
            // the pointer.
            boolean hovered = !this.disabled && OptionsWidgets.this.input.isHovered(this.id);
            // && binds tighter than ||, so this is selected || (hovered && pressed). A selected
            // button shows pressed even without the pointer.
            boolean pressed = this.selected || hovered && OptionsWidgets.this.input.isPressed(this.id);
            VaultButtonState state = VaultButtonState.of(this.disabled, hovered, pressed);
            OptionsWidgets.this.drawButtonBase(this.id, this.x, this.y, this.width, this.height, this.tint, state);
            // The motion's label offset moves the icon or text down together with the pressed
            // base.
            int labelOffset = OptionsWidgets.this.motionOf(this.id).labelOffsetY(pressed);
            if (!this.icon.m_41619_()) {
                // Centres a 16 px icon with whole-pixel rounding. Width 20 gives an offset of 2;
                // width 21 gives round(2.5) = 3.
                float iconX = this.x + Math.round((this.width - 16.0F) / 2.0F);
                float iconY = this.y + Math.round((this.height - 16.0F) / 2.0F) + labelOffset;
                OptionsWidgets.this.canvas.item(this.icon, iconX, iconY, 16.0F, this.iconLook);
            } else {
                // A custom color wins only when the button is enabled and the color is
                // non-negative; otherwise the state's label color is used.
                int textColor = !this.disabled && this.color >= 0 ? this.color : VaultButtons.labelRgb(state);
                int iconRoom = this.labelIcon.m_41619_() ? 0 : LABEL_ICON_SIZE + LABEL_ICON_GAP;
                // Leaves 3 px on each side plus any icon room. Width 100 with a label icon fits
                // the text to 84 px.
                String shown = OptionsWidgets.this.canvas.fitText(this.label, Math.round(this.width) - 6 - iconRoom);
                // Height 20 gives y + 6, the same text row the cycle and slider use.
                float textY = this.y + Math.round(this.height / 2.0F) - 4.0F + labelOffset;
                if (iconRoom > 0) {
                    // Centres icon plus text as one group, with a 1 px nudge. Width 100 and 40 px
                    // of text give left = x + 25 + 1; the text starts 10 px further right.
                    float left = this.x + Math.round((this.width - OptionsWidgets.this.canvas.textWidth(shown) - iconRoom) / 2.0F) + 1.0F;
                    // Opacity is pushed only for the icon and popped before the text, so the text
                    // keeps full opacity.
                    OptionsWidgets.this.canvas.pushOpacity(this.disabled ? DISABLED_LABEL_ICON_ALPHA : 1.0F);
                    OptionsWidgets.this.canvas.item(this.labelIcon, left, textY, LABEL_ICON_SIZE);
                    OptionsWidgets.this.canvas.popOpacity();
                    OptionsWidgets.this.canvas.text(shown, left + iconRoom, textY, textColor, true);
                } else {
                    // The same +1 px horizontal nudge as the other centred labels in this class.
                    OptionsWidgets.this.canvas.textCentered(shown, this.x + this.width / 2.0F + 1.0F, textY, textColor, true);
                }
            }

            // A disabled button runs onDisabledClick as given, with no click sound and no squash.
            // An enabled button without onClick registers a null handler.
            Runnable click = this.disabled
                ? this.onDisabledClick
                : this.onClick == null ? null : () -> {
                    OptionsWidgets.playClick();
                    OptionsWidgets.this.motionOf(this.id).clicked();
                    this.onClick.run();
                };
            // The hit is registered after drawing and returned, so callers can chain further
            // handlers onto it.
            return OptionsWidgets.this.input
                .hit(OptionsWidgets.this.canvas, this.id, this.x, this.y, this.width, this.height)
                .onClick(click)
                .tooltip(this.tooltip);
        }
    }

    /**
     * A square button with no label and a pixel glyph painted over it. The base, hit and tooltip
     * all come from a Button drawn with the same id.
     */
    public final class GlyphButton {

        private final String id;
        private final PixelGlyph glyph;
        private final float x;
        private final float y;
        private final float size;
        private boolean disabled;
        /**
         * Glyph color passed to the state-based color lookup for the idle state; it is ignored
         * while a forced color is set.
         */
        private int idleGlyphRgb = 0xFFFFFF;
        /**
         * -1 marks "not forced"; any non-negative value replaces the state-based color.
         */
        private int forcedGlyphRgb = -1;
        private float glyphOffsetX;
        private Runnable onClick;
        private Supplier<List<Component>> tooltip;

        private GlyphButton(String id, PixelGlyph glyph, float x, float y, float size) {
            this.id = id;
            this.glyph = glyph;
            this.x = x;
            this.y = y;
            this.size = size;
        }

        public GlyphButton disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public GlyphButton idleGlyphRgb(int idleGlyphRgb) {
            this.idleGlyphRgb = idleGlyphRgb;
            return this;
        }

        /** Forces the glyph color, bypassing the idle/state resolution. */
        public GlyphButton glyphRgb(int glyphRgb) {
            this.forcedGlyphRgb = glyphRgb;
            return this;
        }

        public GlyphButton glyphOffsetX(float glyphOffsetX) {
            this.glyphOffsetX = glyphOffsetX;
            return this;
        }

        public GlyphButton onClick(Runnable onClick) {
            this.onClick = onClick;
            return this;
        }

        public GlyphButton tooltip(Supplier<List<Component>> tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public OptionsInput.Hit draw() {
            // Button.draw registers the hit before the glyph is painted, so the glyph lands on top
            // of the base.
            OptionsInput.Hit hit = OptionsWidgets.this
                .button(this.id, "", this.x, this.y, this.size, this.size)
                .disabled(this.disabled)
                .onClick(this.onClick)
                .tooltip(this.tooltip)
                .draw();
            boolean hovered = !this.disabled && OptionsWidgets.this.input.isHovered(this.id);
            // Hover and press are re-read from the input for the same id. There is no selected
            // flag here, so pressed comes only from the pointer.
            boolean pressed = hovered && OptionsWidgets.this.input.isPressed(this.id);
            int rgb = this.forcedGlyphRgb >= 0
                ? this.forcedGlyphRgb
                : VaultButtons.glyphRgb(VaultButtonState.of(this.disabled, hovered, pressed), this.idleGlyphRgb);
            // Centres the glyph without rounding, then shifts it by the optional offset. Size 20
            // and glyph width 7 give x + 6.5.
            float glyphX = this.x + (this.size - this.glyph.width()) / 2.0F + this.glyphOffsetX;
            // The glyph drops 1 px while pressed.
            float glyphY = this.y + (this.size - this.glyph.height()) / 2.0F + (pressed ? 1 : 0);
            this.glyph.draw(OptionsWidgets.this.canvas.pixelPainter(), glyphX, glyphY, rgb, 0x3F3F3F);
            return hit;
        }
    }

    /**
     * The on value is fixed when the toggle is created. The click callback must change the stored
     * setting, and the next frame's toggle, created from it, shows the new state.
     */
    public final class Toggle {

        private final String id;
        private final boolean on;
        private final float x;
        private final float y;
        /**
         * Lets an enclosing row light up the toggle even when the pointer is not over the sprite
         * itself.
         */
        private boolean rowHovered;
        private Runnable onClick;
        private Supplier<List<Component>> tooltip;

        private Toggle(String id, boolean on, float x, float y) {
            this.id = id;
            this.on = on;
            this.x = x;
            this.y = y;
        }

        public Toggle rowHovered(boolean rowHovered) {
            this.rowHovered = rowHovered;
            return this;
        }

        public Toggle onClick(Runnable onClick) {
            this.onClick = onClick;
            return this;
        }

        public Toggle tooltip(Supplier<List<Component>> tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public void draw() {
            boolean hovered = this.rowHovered || OptionsWidgets.this.input.isHovered(this.id);
            // A negative progress is handled as "no pulse running". Otherwise the progress drives
            // the fade-in of the new state, with 130 as the length argument.
            float progress = OptionsWidgets.this.input.pulseProgress(OptionsWidgets.valueKey(this.id), 130L);
            OptionsCanvas canvas = OptionsWidgets.this.canvas;
            // Cross-fade: the opposite state is drawn fully underneath and the current state fades
            // in over it. At progress 0 only the old state is visible.
            if (progress >= 0.0F) {
                canvas.sprite(toggleTexture(!this.on, hovered), this.x, this.y);
                canvas.pushOpacity(Easing.EASE_OUT_CUBIC.calc(progress));
                canvas.sprite(toggleTexture(this.on, hovered), this.x, this.y);
                canvas.popOpacity();
            } else {
                canvas.sprite(toggleTexture(this.on, hovered), this.x, this.y);
            }

            // Without onClick there is no hit at all, so a tooltip set on a toggle without onClick
            // never shows.
            if (this.onClick != null) {
                Runnable click = this.onClick;
                // Hit area pads the toggle sprite by 2 px on every side.
                OptionsWidgets.this.input
                    .hit(canvas, this.id, this.x - 2.0F, this.y - 2.0F, 22.0F, 13.0F)
                    .onClick(() -> {
                        playClick();
                        click.run();
                    })
                    .tooltip(this.tooltip);
            }
        }

        /**
         * Four textures, chosen by the on state and then by hover.
         */
        private static TextureAtlasRegion toggleTexture(boolean on, boolean hovered) {
            if (on) {
                return hovered ? ScreenTextures.LANDSCAPE_BUTTON_TOGGLE_ON_HOVER : ScreenTextures.LANDSCAPE_BUTTON_TOGGLE_ON;
            }
            return hovered ? ScreenTextures.LANDSCAPE_BUTTON_TOGGLE_OFF_HOVER : ScreenTextures.LANDSCAPE_BUTTON_TOGGLE_OFF;
        }
    }

    // -- Cycle button -----------------------------------------------------------

    public final class Cycle {

        private final String id;
        private final String valueLabel;
        private final float x;
        private final float y;
        private final float width;
        /**
         * Row hover lights the base but not the arrows; only the pointer over the control itself
         * highlights an arrow.
         */
        private boolean rowHovered;
        private boolean disabled;
        private IntConsumer onStep;
        private Supplier<List<Component>> tooltip;

        private Cycle(String id, String valueLabel, float x, float y, float width) {
            this.id = id;
            this.valueLabel = valueLabel;
            this.x = x;
            this.y = y;
            this.width = width;
        }

        public Cycle rowHovered(boolean rowHovered) {
            this.rowHovered = rowHovered;
            return this;
        }

        public Cycle disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public Cycle onStep(IntConsumer onStep) {
            this.onStep = onStep;
            return this;
        }

        public Cycle tooltip(Supplier<List<Component>> tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        /** The value text slides in from the side of the last step. */
        public void draw() {
            OptionsInput input = OptionsWidgets.this.input;
            OptionsCanvas canvas = OptionsWidgets.this.canvas;
            boolean overControl = input.isHovered(this.id);
            boolean hovered = this.rowHovered || overControl;
            // Unlike Button, pressed is not masked by disabled; the state resolution receives the
            // disabled flag alongside it.
            boolean pressed = input.isPressed(this.id);
            OptionsWidgets.this.drawButtonBase(this.id, this.x, this.y, this.width, OptionsWidgets.CONTROL_HEIGHT,
                VaultButtonTint.NEUTRAL, VaultButtonState.of(this.disabled, hovered, pressed));
            // The midpoint is converted to screen space because mouseX is compared in screen
            // coordinates; comparing canvas values directly would break under scaling or
            // translation.
            boolean pointerOnLeftHalf = input.mouseX() < canvas.toScreen(this.x + this.width / 2.0F, this.y, 0.0F, 0.0F).x();
            canvas.text("<", this.x + CYCLE_ARROW_INSET, this.y + 6.0F, this.arrowColor(overControl && pointerOnLeftHalf), true);
            canvas.text(">", this.x + this.width - CYCLE_ARROW_INSET - 4.0F, this.y + 6.0F,
                this.arrowColor(overControl && !pointerOnLeftHalf), true);
            String label = canvas.fitText(this.valueLabel, Math.round(this.width) - CYCLE_TEXT_MARGIN * 2);
            int textColor = this.disabled ? 0xA0A0A0 : 0xFFFFFF;
            // Same pulse-key scheme as the toggle, with 150 as the length argument.
            float progress = input.pulseProgress(OptionsWidgets.valueKey(this.id), 150L);
            if (progress >= 0.0F) {
                float eased = Easing.EASE_OUT_CUBIC.calc(progress);
                canvas.pushOpacity(eased);
                // Eased from the full slide to zero and rounded to whole pixels. Direction +1 at
                // progress 0 starts the text 7 px to the right.
                float slide = Math.round((1.0F - eased) * CYCLE_SLIDE_PIXELS * input.direction(this.id));
                canvas.textCentered(label, this.x + this.width / 2.0F + 1.0F + slide, this.y + 6.0F, textColor, true);
                canvas.popOpacity();
            } else {
                canvas.textCentered(label, this.x + this.width / 2.0F + 1.0F, this.y + 6.0F, textColor, true);
            }
            // A disabled cycle, or one without onStep, registers no hit, so it also shows no
            // tooltip.
            if (this.disabled || this.onStep == null) {
                return;
            }
            // The direction is stored before the callback runs, so the slide drawn on the
            // following frames starts from the side of this step.
            IntConsumer step = direction -> {
                input.setDirection(this.id, direction);
                OptionsWidgets.playClick();
                this.onStep.accept(direction);
            };
            // Kept in canvas space and converted at click time, so the split point follows the
            // canvas transform current at that moment.
            float middleX = this.x + this.width / 2.0F;
            input.hit(canvas, this.id, this.x, this.y, this.width, OptionsWidgets.CONTROL_HEIGHT)
                .onClick(() -> step.accept(input.mouseX() < canvas.toScreen(middleX, this.y, 0.0F, 0.0F).x() ? -1 : 1))
                .onRightClick(() -> step.accept(-1))
                .onWheel(step)
                .tooltip(this.tooltip);
        }

        /**
         * Disabled wins over pointing; otherwise only the arrow on the pointer's half gets the
         * pointed color.
         */
        private int arrowColor(boolean pointedAt) {
            if (this.disabled) {
                return 0x707070;
            }
            return pointedAt ? 0xFFFFA0 : 0xA0A0A0;
        }
    }

    // -- Slider ---------------------------------------------------------------

    public final class Slider {

        /**
         * The knob shows a smoothed version of the fraction, and dragging reports a new fraction
         * through onDrag rather than changing this one.
         */
        private final String id;
        private final float fraction;
        private final String label;
        private final float x;
        private final float y;
        private final float width;
        private boolean rowHovered;
        private boolean disabled;
        private DoubleConsumer onDrag;
        private Runnable onRelease;
        private IntConsumer onNudge;
        private Runnable onRightClick;
        private Supplier<List<Component>> tooltip;

        private Slider(String id, float fraction, String label, float x, float y, float width) {
            this.id = id;
            // The fraction passes through Mth.m_14036_ with bounds 0 and 1 before it positions the
            // knob.
            this.fraction = Mth.m_14036_(fraction, 0.0F, 1.0F);
            this.label = label;
            this.x = x;
            this.y = y;
            this.width = width;
        }

        public Slider rowHovered(boolean rowHovered) {
            this.rowHovered = rowHovered;
            return this;
        }

        public Slider disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public Slider onDrag(DoubleConsumer onDrag) {
            this.onDrag = onDrag;
            return this;
        }

        public Slider onRelease(Runnable onRelease) {
            this.onRelease = onRelease;
            return this;
        }

        public Slider onNudge(IntConsumer onNudge) {
            this.onNudge = onNudge;
            return this;
        }

        public Slider onRightClick(Runnable onRightClick) {
            this.onRightClick = onRightClick;
            return this;
        }

        public Slider tooltip(Supplier<List<Component>> tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        /**
         * The knob eases toward the stored value and the label bobs
         * with a bump when the value changes.
         */
        public void draw() {
            OptionsInput input = OptionsWidgets.this.input;
            OptionsCanvas canvas = OptionsWidgets.this.canvas;
            boolean dragging = input.isPressed(this.id);
            boolean hovered = this.rowHovered || input.isHovered(this.id);
            canvas.horizontalStretch(ScreenTextures.SLIDER_BACKGROUND, this.x, this.y, this.width,
                OptionsWidgets.CONTROL_HEIGHT, 1);
            // The knob's drawn position trails the stored fraction through a spring kept under its
            // own "knob:" key, so a value change glides rather than jumps.
            float shown = input.spring("knob:" + this.id, this.fraction, 26.0F);
            float knobX = Math.round(this.x + shown * (this.width - OptionsWidgets.KNOB_WIDTH));
            canvas.sprite(hovered || dragging ? ScreenTextures.SLIDER_HOVER : ScreenTextures.SLIDER, knobX, this.y);
            float progress = input.pulseProgress(OptionsWidgets.valueKey(this.id), 170L);
            // The label rises by the bump curve scaled by 1.5 and rounded to whole pixels, then
            // returns to its row when the pulse ends.
            int lift = progress >= 0.0F ? Math.round(Easing.BUMP.calc(progress) * 1.5F) : 0;
            canvas.textCentered(this.label, this.x + this.width / 2.0F + 1.0F, this.y + 6.0F - lift,
                this.disabled ? 0xA0A0A0 : 0xFFFFFF, true);
            // A disabled slider is still drawn but registers no hit, so it takes no drag, wheel,
            // right click or tooltip.
            if (this.disabled) {
                return;
            }
            // Maps the pointer onto a track inset by half a knob at each end, so the knob centre
            // follows the pointer. With x 0, width 108 and an identity transform, the track runs
            // from 4 to 104, and mouseX 54 gives 0.5.
            Runnable followPointer = () -> {
                if (this.onDrag == null) {
                    return;
                }
                OptionsCanvas.Rect track = canvas.toScreen(this.x + KNOB_WIDTH / 2.0F, this.y,
                    this.width - KNOB_WIDTH, CONTROL_HEIGHT);
                // The ratio is put through Mth.m_14008_ with bounds 0 and 1 before onDrag receives
                // it.
                this.onDrag.accept(Mth.m_14008_((input.mouseX() - track.x()) / track.width(), 0.0, 1.0));
            };
            // Both press and drag follow the pointer, so a plain click jumps the value to the
            // pointer position.
            input.hit(canvas, this.id, this.x, this.y, this.width, CONTROL_HEIGHT)
                .onDown(followPointer)
                .onDrag(followPointer)
                .onUp(() -> {
                    playClick();
                    if (this.onRelease != null) {
                        this.onRelease.run();
                    }
                })
                .onWheel(this.onNudge)
                .onRightClick(this.onRightClick)
                .tooltip(this.tooltip);
        }
    }

    // -- Swatch ----------------------------------------------------------------

    public final class Swatch {

        private final String id;
        private final int rgb;
        private final float x;
        private final float y;
        private boolean rowHovered;
        private Runnable onClick;
        private Runnable onRightClick;
        private Supplier<List<Component>> tooltip;

        private Swatch(String id, int rgb, float x, float y) {
            this.id = id;
            this.rgb = rgb;
            this.x = x;
            this.y = y;
        }

        public Swatch rowHovered(boolean rowHovered) {
            this.rowHovered = rowHovered;
            return this;
        }

        public Swatch onClick(Runnable onClick) {
            this.onClick = onClick;
            return this;
        }

        public Swatch onRightClick(Runnable onRightClick) {
            this.onRightClick = onRightClick;
            return this;
        }

        public Swatch tooltip(Supplier<List<Component>> tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        /** Changing the color grows the fill in-place with a bump. */
        public void draw() {
            OptionsInput input = OptionsWidgets.this.input;
            OptionsCanvas canvas = OptionsWidgets.this.canvas;
            boolean hovered = this.rowHovered || input.isHovered(this.id);
            canvas.nineSlice(hovered ? ScreenTextures.BUTTON_EMPTY_HOVER : ScreenTextures.BUTTON_EMPTY,
                this.x, this.y, SWATCH_SIZE, SWATCH_SIZE);
            // An inner 14 px square at inset 3 is filled with color value 0 before the swatch
            // color is drawn over it at inset 4.
            canvas.fill(this.x + 3.0F, this.y + 3.0F, 14.0F, 14.0F, 0);
            float progress = input.pulseProgress(OptionsWidgets.valueKey(this.id), 170L);
            // With grow 1 the fill moves to inset 3 and becomes 14 px, exactly covering the inner
            // square for the length of the bump.
            int grow = progress >= 0.0F ? Math.round(Easing.BUMP.calc(progress)) : 0;
            canvas.fill(this.x + 4.0F - grow, this.y + 4.0F - grow, 12 + grow * 2, 12 + grow * 2, this.rgb);
            // Right click and tooltip are attached only to the hit created for onClick; a swatch
            // without onClick registers none of them.
            if (this.onClick != null) {
                Runnable click = this.onClick;
                input.hit(canvas, this.id, this.x, this.y, SWATCH_SIZE, SWATCH_SIZE)
                    .onClick(() -> {
                        playClick();
                        click.run();
                    })
                    .onRightClick(this.onRightClick)
                    .tooltip(this.tooltip);
            }
        }
    }

    // -- Text inputs ---------------------------------------------------------

    public void textField(String id, OptionsTextField field, String placeholder, float x, float y, float width, float height, Runnable onFocus) {
        // Draws an inset field with clipped text, an optional selection highlight and a blinking
        // cursor. It registers a focus hit, plus a clear button while the field has text.
        canvas.nineSlice(ScreenTextures.INSET_BLACK_BACKGROUND, x, y, width, height);
        String value = field.value();
        boolean hasValue = !value.isEmpty();
        // Centres the 8 px text row. y 10 and height 20 give textY 16.
        int textY = Math.round(y + height / 2.0F) - 4;
        // Nine pixels at the right are reserved for the clear button only while there is a value;
        // the clip and the focus hit shrink by the same amount.
        int clearWidth = hasValue ? 9 : 0;
        canvas.pushClip(x + 2.0F, y + 1.0F, width - 4.0F - clearWidth, height - 2.0F);
        String shown = hasValue ? value : placeholder;
        int contentWidth = canvas.textWidth(shown);
        // When the value is wider than the room, it scrolls left so its end stays visible. Width
        // 100 with a value leaves 100 - 10 - 9 = 81 px, and 120 px of text scrolls by 39. The
        // placeholder never scrolls.
        int room = Math.round(width) - 10 - clearWidth;
        int scrollX = hasValue && contentWidth > room ? contentWidth - room : 0;
        // The selection highlight covers the whole scrolled text and is drawn before it, so it
        // sits behind the letters.
        if (hasValue && field.isAllSelected()) {
            canvas.fill(x + 4.0F - scrollX, textY - 1, contentWidth, 10.0F, 0x3B5BA5);
        }

        canvas.text(shown, x + 4.0F - scrollX, textY, hasValue ? 0xE0E0E0 : 0x707070, hasValue);
        // The cursor is shown while now()/500 is even, so it blinks in steps of 500 units of the
        // input clock.
        boolean cursorOn = input.now() / 500L % 2L == 0L;
        if (field.isFocused() && cursorOn) {
            // The cursor goes 1 px after the text end, or at the text start when the field is
            // empty.
            float cursorX = x + 4.0F - scrollX + (hasValue ? contentWidth + 1 : 0);
            canvas.fill(cursorX, textY + 7, 5.0F, 1.0F, 0xE0E0E0);
        }

        // Closes the clip opened above; the clear button and the hits are outside it.
        canvas.popClip();
        // Clicking sets this field focused and then runs onFocus. Nothing here unfocuses other
        // fields; that is left to the caller.
        input.hit(canvas, id, x, y, width - clearWidth, height).onClick(() -> {
            field.setFocused(true);
            onFocus.run();
        });

        if (hasValue) {
            // The clear button gets its own derived id, so its hover and hit are tracked apart
            // from the field.
            String clearId = id + ":clear";
            float clearX = x + width - 9.0F;
            canvas.text("x", clearX, textY, input.isHovered(clearId) ? 0xFF5555 : 0xA0A0A0, false);
            // The clear hit starts 2 px left of the "x" and spans the full field height.
            input.hit(canvas, clearId, clearX - 2.0F, y, 9.0F, height).onClick(() -> {
                playClick();
                // Empties the value but leaves focus as it was.
                field.setValue("");
            });
        }
    }

    // -- Scrollbar -----------------------------------------------------------

    /** Clicking or dragging anywhere on the track jumps the scroll to the pointer. */
    public void scrollbar(String id, float x, float y, float height, float contentHeight, float viewHeight, OptionsScroll scroll) {
        // Full-width scrollbar: its position is read from scroll.shown(), and the pointer sets it
        // through jumpTo.
        canvas.nineSlice(ScreenTextures.INSET_GREY_BACKGROUND, x, y, SCROLLBAR_WIDTH, height);
        // Never negative, so content no taller than the view gives zero and a disabled handle.
        float maxScroll = Math.max(0.0F, contentHeight - viewHeight);
        float fraction = maxScroll > 0.0F ? scroll.shown() / maxScroll : 0.0F;
        float travel = height - 2.0F - SCROLL_HANDLE_HEIGHT;
        // Rounded to whole pixels. With y 0, height 100, maxScroll 200 and shown 100: travel 83,
        // fraction 0.5, handleY round(42.5) = 43.
        float handleY = Math.round(y + 1.0F + fraction * travel);
        canvas.sprite(maxScroll > 0.0F ? ScreenTextures.SCROLLBAR_HANDLE : ScreenTextures.SCROLLBAR_HANDLE_DISABLED,
            x + 1.0F, handleY);
        // Nothing to scroll means no hit, so the track ignores clicks and drags.
        if (maxScroll <= 0.0F) {
            return;
        }

        Runnable followPointer = () -> {
            // The track starts half a handle below the groove top, so the pointer lines up with
            // the handle's centre; it is converted to screen space because mouseY is in screen
            // coordinates.
            OptionsCanvas.Rect track = canvas.toScreen(x, y + 1.0F + SCROLL_HANDLE_HEIGHT / 2.0F, SCROLLBAR_WIDTH, travel);
            float pointerFraction = Mth.m_14036_((float)((input.mouseY() - track.y()) / track.height()), 0.0F, 1.0F);
            scroll.jumpTo(pointerFraction * maxScroll);
        };
        input.hit(canvas, id, x, y, SCROLLBAR_WIDTH, height).onDown(followPointer).onDrag(followPointer);
    }

    /**
     * Slim scrollbar: a {@link #SLIM_SCROLLBAR_WIDTH}-wide groove
     * with a click/drag-to-position hit that must cover it — the drawn
     * sprite is only 6 px, dead space around it would swallow drags.
     */
    public void slimScrollbar(String id, float trackX, float trackY, float trackHeight, float maxScroll, OptionsScroll scroll) {
        // Draws without step settling and discards the hit; it registers nothing when maxScroll is
        // not positive.
        slimScrollbar(id, trackX, trackY, trackHeight, maxScroll, scroll, 0.0F);
    }

    /**
     * As above, returning the drag hit; a positive {@code settleStep}
     * snaps the target to whole steps on release.
     */
    @Nullable
    public OptionsInput.Hit slimScrollbar(String id, float trackX, float trackY, float trackHeight, float maxScroll, OptionsScroll scroll, float settleStep) {
        float handleHeight = Math.min(SLIM_SCROLL_HANDLE_HEIGHT, trackHeight);
        // Rounded to whole pixels. maxScroll 200, shown 50, trackHeight 127 and handle 27 give
        // trackY + round(0.25 * 100) = trackY + 25.
        float handleY = trackY + (maxScroll > 0.0F ? Math.round(scroll.shown() / maxScroll * (trackHeight - handleHeight)) : 0);
        canvas.sprite(maxScroll > 0.0F ? ScreenTextures.SCROLLBAR_HANDLE_SLIM : ScreenTextures.SCROLLBAR_HANDLE_SLIM_DISABLED,
            trackX, handleY, SLIM_SCROLLBAR_WIDTH - 1.0F, handleHeight);
        // Callers of this overload must handle null, which is returned when there is nothing to
        // scroll.
        if (maxScroll <= 0.0F) {
            return null;
        }

        // Both screen rectangles are computed at draw time and captured, unlike the full
        // scrollbar, which converts inside its callback.
        OptionsCanvas.Rect track = canvas.toScreen(trackX, trackY, SLIM_SCROLLBAR_WIDTH, trackHeight);
        float screenHandleHeight = canvas.toScreen(trackX, trackY, SLIM_SCROLLBAR_WIDTH, handleHeight).height();
        Runnable dragTo = () -> {
            // The pointer sits on the handle's centre. Math.max keeps the divisor at least 1, so a
            // track no taller than its handle does not divide by zero or go negative.
            float share = (float)((input.mouseY() - track.y() - screenHandleHeight / 2.0F)
                / Math.max(1.0F, track.height() - screenHandleHeight));
            // Uses setTarget, where the full scrollbar uses jumpTo, so the shown value can
            // approach the target rather than copy it at once.
            scroll.setTarget(Mth.m_14036_(share, 0.0F, 1.0F) * maxScroll);
        };
        OptionsInput.Hit hit = input.hit(canvas, id, trackX - 1.0F, trackY, SLIM_SCROLLBAR_WIDTH + 1, trackHeight)
            .onDown(dragTo)
            .onDrag(dragTo)
            .scrollsList(direction -> scroll.scrollBy(direction * (settleStep > 0.0F ? settleStep : handleHeight)));
        if (settleStep > 0.0F) {
            // Settle to a step boundary on release.
            hit.onUp(() -> scroll.setTarget(Math.round(scroll.target() / settleStep) * settleStep));
        }

        return hit;
    }

    /** Pulse key under which value changes of a control are reported. */
    public static String valueKey(String controlId) {
        // Toggle, cycle, slider and swatch read their pulses under this key, so code that reports
        // a value change must pulse the same key for the animation to play.
        return "value:" + controlId;
    }
}
