/*
 * Draws one option entry as a row each frame and registers its pointer targets. draw either lays
 * the row out wide or hands off to drawStacked, and both share drawHover, drawResetIcon and
 * drawControl. Every target is registered on the menu's OptionsInput under an id built from the
 * entry id, so hover and press state from the previous frame match up with what is drawn now.
 * Every value edit goes through change or changeIf, which tell the menu only when the action
 * reports a change. reset starts the icon spin and then resets through the same path.
 */
package selnenor.vault.client.gui.screen.options.row;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.screen.options.OptionsMenu;
import selnenor.vault.client.gui.screen.options.entry.ButtonEntry;
import selnenor.vault.client.gui.screen.options.entry.ColourEntry;
import selnenor.vault.client.gui.screen.options.entry.CycleEntry;
import selnenor.vault.client.gui.screen.options.entry.OptionEntry;
import selnenor.vault.client.gui.screen.options.entry.SliderEntry;
import selnenor.vault.client.gui.screen.options.entry.ToggleEntry;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;

/**
 * The row for a real option entry. Clicking the row steps {@link ToggleEntry} and {@link CycleEntry}
 * values; the other controls ({@link SliderEntry}, {@link ColourEntry}, {@link ButtonEntry}) handle
 * their own input. A changed value tints the label yellow; right-click resets it to the default with
 * a pulse, and the reset icon shown on hover does the same when clicked.
 *
 * <p>A <em>wide</em> row lays its control out on the right with the label to its left; a
 * <em>stacked</em> row puts the label on top and gives the control the full width below it,
 * starting {@link #STACKED_CONTROL_TOP}px below the row top. Labels are ellipsized to fit.
 */
public record EntryRow(OptionEntry entry, boolean readOnly, boolean stacked) implements OptionsRow {
    /** Caption at the top, the control below, breathing room at the bottom. */
    public static final int STACKED_ROW_HEIGHT = 36;

    /** Reset-icon size. */
    private static final int RESET_ICON_SIZE = 10;

    /** Alpha of the white keyboard-focus outline. */
    private static final float FOCUS_OUTLINE_ALPHA = 0.75f;

    /** Stacked control starts this far below the row top. */
    private static final int STACKED_CONTROL_TOP = 13;

    /** A plain, editable, wide row. */
    public EntryRow(OptionEntry entry) {
        this(entry, false, false);
    }

    /**
     * Wide row. When readOnly is true, the label turns grey and the row-click, step, toggle,
     * swatch and right-click reset handlers are left null.
     */
    public EntryRow(OptionEntry entry, boolean readOnly) {
        this(entry, readOnly, false);
    }

    /**
     * A row whose control gets the full content width, the option name stacked on top.
     * {@link ToggleEntry} never stacks and stays a wide row.
     */
    public static EntryRow stacked(OptionEntry entry) {
        // Stacked rows built here are always editable.
        return new EntryRow(entry, false, !(entry instanceof ToggleEntry));
    }

    @Override
    public int height(OptionsMenu menu) {
        // Wide rows are 22px. drawHover, the focus outline and the row hit all cover one pixel
        // less, which leaves a 1px gap before the next row.
        return stacked ? STACKED_ROW_HEIGHT : 22;
    }

    /**
     * The row, control and reset ids all derive from entry.id(), so two entries with the same id
     * would share hover, spring and pulse state.
     */
    public static String rowId(OptionEntry entry) {
        return "row:" + entry.id();
    }

    public static String controlId(OptionEntry entry) {
        return "ctl:" + entry.id();
    }

    /** Hover wash for a standard-height row. */
    public static void drawHover(OptionsMenu menu, String key, boolean rowHovered,
                                 float x, float y, float width) {
        // The standard 22px overload, so other rows that are not EntryRows can draw the same hover
        // wash.
        drawHover(menu, key, rowHovered, x, y, width, 22);
    }

    private static void drawHover(OptionsMenu menu, String key, boolean rowHovered,
                                  float x, float y, float width, int heightPx) {
        // The spring eases from 0 toward 1 at rate 24 while the row is hovered and back to 0
        // after. On the key's first use it snaps straight to the target, so a row never animates
        // in from nothing.
        float hover = menu.input().spring("hover:" + key, rowHovered ? 1f : 0f, 24f);
        // Below 0.01 the wash would be invisible, so no fill is issued. At full hover the alpha is
        // 0.13, inset 1px on each side.
        if (hover > 0.01f) {
            menu.canvas().fill(x + 1, y, width - 2, heightPx - 1, 0xFFFFFF, 0.13f * hover);
        }
    }

    @Override
    public void draw(OptionsMenu menu, float x, float y, float width, int height) {
        if (stacked) {
            drawStacked(menu, x, y, width);
            return;
        }
        OptionsCanvas canvas = menu.canvas();
        OptionsInput input = menu.input();
        OptionEntry entry = this.entry;
        String rowId = rowId(entry), ctlId = controlId(entry), resetId = "reset:" + entry.id();
        // isHovered is also true for the target being pressed, so the row keeps its wash while the
        // pointer drags its control away.
        boolean rowHovered = input.isHovered(rowId) || input.isHovered(ctlId) || input.isHovered(resetId);
        drawHover(menu, entry.id(), rowHovered, x, y, width);
        if (menu.isKeyboardFocused(entry)) {
            // The outline is 21px tall to match the row hit and the hover fill.
            canvas.outline(x + 1, y, width - 2, 21f, 0xFFFFFF, FOCUS_OUTLINE_ALPHA);
        }

        boolean changed = entry.isChanged();
        float labelX = x + 5;
        // A 16x16 icon sits at x+4 and pushes the label from x+5 to x+24.
        if (entry.icon() != null) {
            canvas.sprite(entry.icon(), x + 4, y + 3, 16, 16);
            labelX = x + 24;
        }
        // Left-align the label and ellipsize it before it can collide with the control.
        int controlWidth = menu.controlWidth(width);
        // The control is right-aligned with a 4px margin. Example: with x=0, width=300 and
        // controlWidth=100, controlX is 196. With no icon, maxLabelWidth is 196-5-16=175, and that
        // 16px gap also holds the 14px-wide reset icon.
        float controlX = x + width - 4 - controlWidth;
        int maxLabelWidth = Math.round(controlX - labelX - 16f);
        // Labels lift 1.5px and settle again on the change pulse.
        float labelBump = input.pulseProgress("changed:" + entry.id(), 220L);
        // pulseProgress returns -1 when no change pulse was ever started, so the lift is 0.
        // Otherwise the BUMP curve is scaled to at most 1.5px and rounded.
        int lift = labelBump >= 0f ? Math.round(Easing.BUMP.calc(labelBump) * 1.5f) : 0;
        // Read-only grey takes precedence over the changed yellow.
        int labelColor = readOnly ? 0xD0D0D0 : (changed ? 0xFFFF55 : 0xFFFFFF);
        canvas.text(canvas.fitText(entry.label(), maxLabelWidth), labelX, y + 7f - lift, labelColor, true);

        Supplier<List<Component>> tip = () -> menu.entryTooltip(entry, readOnly);
        // Only toggle and cycle entries step on a row click, one step forward through activate(+1,
        // false). For the other types onClick stays null, so releasing on the row does nothing.
        boolean steppable = entry instanceof ToggleEntry || entry instanceof CycleEntry<?>;
        // The row's hit is registered before the reset icon and the control. hitAt prefers later
        // targets, so the pointer reaches those smaller targets first wherever they overlap the
        // row.
        input.hit(canvas, rowId, x, y, width, 21f)
                .tooltip(tip)
                .onClick(readOnly || !steppable ? null : () -> {
                    OptionsWidgets.playClick();
                    change(menu, () -> entry.activate(+1, false));
                })
                .onRightClick(readOnly ? null : () -> reset(menu));

        // The icon appears only for an editable, changed entry with a value, while any part of the
        // row is hovered. At controlX-14 it is a 10px icon with a 4px gap before the control.
        if (changed && !readOnly && entry.hasValue() && rowHovered) {
            drawResetIcon(menu, resetId, controlX - 14f, y + 6f);
        }
        drawControl(menu, ctlId, controlX, y + 1f, controlWidth, rowHovered, tip);
    }

    /** Caption on top, the control across the full width below. */
    private void drawStacked(OptionsMenu menu, float x, float y, float width) {
        OptionsCanvas canvas = menu.canvas();
        OptionsInput input = menu.input();
        OptionEntry entry = this.entry;
        String rowId = rowId(entry), ctlId = controlId(entry), resetId = "reset:" + entry.id();
        boolean rowHovered = input.isHovered(rowId) || input.isHovered(ctlId) || input.isHovered(resetId);

        drawHover(menu, entry.id(), rowHovered, x, y, width, STACKED_ROW_HEIGHT);

        boolean changed = entry.isChanged();
        // The stacked label uses the same pulse key and lift as the wide row. It does not take
        // readOnly into account.
        float changeBump = input.pulseProgress("changed:" + entry.id(), 220L);
        int changeLift = changeBump >= 0f ? Math.round(Easing.BUMP.calc(changeBump) * 1.5f) : 0;
        int labelColor = changed ? 0xFFFF55 : 0xFFFFFF;
        // Leave room for the reset icon only while it is shown.
        boolean showReset = changed && entry.hasValue() && rowHovered;
        // Example: width 300 with the reset icon showing gives 300-10-14 = 276px for the caption.
        int labelRoom = Math.round(width) - 10 - (showReset ? 14 : 0);
        canvas.text(canvas.fitText(entry.label(), labelRoom), x + 5, y + 3f - changeLift, labelColor, true);

        Supplier<List<Component>> tip = () -> menu.entryTooltip(entry, false);
        // The hit covers the full 35px but has no click handler, so only a right-click (reset)
        // does anything on the bare row.
        input.hit(canvas, rowId, x, y, width, STACKED_ROW_HEIGHT - 1)
                .tooltip(tip)
                .onRightClick(() -> reset(menu));

        if (showReset) {
            // Right-aligned with a 4px margin, level with the caption rather than the control.
            drawResetIcon(menu, resetId, x + width - 4 - 10f, y + 2f);
        }
        // The control is inset 4px on each side and starts STACKED_CONTROL_TOP below the row,
        // under the caption.
        drawControl(menu, ctlId, x + 4, y + STACKED_CONTROL_TOP, width - 8, rowHovered, tip);
    }

    /** The reset icon, spinning on the reset pulse; clicking it resets the entry. */
    private void drawResetIcon(OptionsMenu menu, String resetId, float rx, float ry) {
        OptionsCanvas canvas = menu.canvas();
        OptionsInput input = menu.input();
        // This is the same key reset() pulses. The spin lasts 320ms and is skipped while
        // pulseProgress is -1.
        float pulse = input.pulseProgress("reset:" + entry.id(), 320L);
        PoseStack pose = canvas.pose();
        pose.m_85836_();
        if (pulse >= 0f) {
            // rx+5 and ry+5 are the centre of the 10px icon, so the pose offsets on either side of
            // the rotation keep the spin centred on the icon.
            float cx = rx + 5f, cy = ry + 5f;
            pose.m_85837_(cx, cy, 0.0);
            // The angle is the eased progress times 360, negated.
            pose.m_85845_(Vector3f.f_122227_.m_122240_(-Easing.EASE_OUT_CUBIC.calc(pulse) * 360f));
            pose.m_85837_(-cx, -cy, 0.0);
        }
        canvas.sprite(input.isHovered(resetId) ? ScreenTextures.CYCLE_HIGHLIGHT : ScreenTextures.CYCLE,
                rx, ry, RESET_ICON_SIZE, RESET_ICON_SIZE);
        pose.m_85849_();
        // The hit is padded 1px on every side, giving a 12x12 target. It is registered after the
        // row hit so it wins under the pointer.
        input.hit(canvas, resetId, rx - 1, ry - 1, RESET_ICON_SIZE + 2, RESET_ICON_SIZE + 2)
                .onClick(() -> { OptionsWidgets.playClick(); reset(menu); })
                .tooltip(() -> List.of(new TextComponent("Reset to " + entry.defaultText())));
    }

    /** Draws the value control in the given box and registers its interactions. */
    private void drawControl(OptionsMenu menu, String ctlId, float rx, float ry, float cw,
                             boolean rowHovered, Supplier<List<Component>> tip) {
        OptionsCanvas canvas = menu.canvas();
        OptionsWidgets widgets = menu.widgets();
        OptionEntry entry = this.entry;
        // Dispatch is by entry type. An entry of any other type draws no control.
        if (entry instanceof ToggleEntry toggle) {
            boolean on = toggle.value();
            // The switch sits 20px from the right edge. The click handler flips the value read at
            // draw time, not a fresh read.
            widgets.toggle(ctlId, on, rx + cw - 20, ry + 5f).rowHovered(rowHovered)
                    .onClick(readOnly ? null : () -> change(menu, () -> toggle.setValue(!on)))
                    .tooltip(tip).draw();
            String text = on ? "On" : "Off";
            // "On"/"Off" is right-aligned so it ends 4px left of the switch.
            canvas.text(text, rx + cw - 24 - canvas.textWidth(text), ry + 6f, on ? 0xFFFFFF : 0xD0D0D0, true);
        } else if (entry instanceof CycleEntry<?> cycle) {
            // A cycle takes the full control width and passes the step direction from the widget
            // straight to cycle.step.
            widgets.cycle(ctlId, cycle.currentChoice().label(), rx, ry, cw).rowHovered(rowHovered)
                    .disabled(readOnly).onStep(dir -> change(menu, () -> cycle.step(dir)))
                    .tooltip(tip).draw();
        } else if (entry instanceof SliderEntry slider) {
            // The number lives inside the track (formattedValue), so read-only draws the same.
            widgets.slider(ctlId, slider.fraction(), slider.formattedValue(), rx, ry, cw)
                    .rowHovered(rowHovered)
                    .disabled(readOnly)
                    .onDrag(f -> changeIf(menu, () -> slider.setFromFraction(f)))
                    .onRelease(slider::commit)
                    .onNudge(dir -> changeIf(menu, () -> slider.nudge(dir, false)))
                    .onRightClick(() -> reset(menu))
                    .tooltip(tip).draw();
        } else if (entry instanceof ColourEntry swatch) {
            // Hex first, then the swatch as the opener.
            int rgb = swatch.rgb();
            // The hex ends 4px left of the swatch at rx+cw-20.
            canvas.textRight(ColourEntry.hex(rgb), rx + cw - 24, ry + 6f, 0xe0e0e0, true);
            // sx is kept so the colour picker opens anchored at the swatch's position.
            float sx = rx + cw - 20;
            widgets.swatch(ctlId, rgb, sx, ry)
                    .rowHovered(rowHovered)
                    .onClick(readOnly ? null : () -> menu.openColourPicker(swatch, sx, ry))
                    .onRightClick(readOnly ? null : () -> reset(menu))
                    .tooltip(tip).draw();
        } else if (entry instanceof ButtonEntry button) {
            // A disabled button shows why in its tooltip.
            String reason = button.disabledReason();
            // A button is disabled whenever it has a reason, and the reason replaces the entry's
            // usual tooltip.
            widgets.button(ctlId, button.buttonLabel(), rx, ry, cw, 20)
                    .disabled(reason != null)
                    .onClick(button::press)
                    .tooltip(reason != null ? () -> List.of(new TextComponent(reason)) : tip)
                    .draw();
        }
    }

    private void change(OptionsMenu menu, Runnable action) {
        // Wraps an unconditional action as one that always reports a change.
        changeIf(menu, () -> { action.run(); return true; });
    }

    private void changeIf(OptionsMenu menu, BooleanSupplier action) {
        // The prior state is read before the action runs, because the action itself may flip
        // isChanged (a reset always clears it).
        boolean wasChanged = entry.isChanged();
        if (action.getAsBoolean()) {
            menu.onEntryChanged(entry, wasChanged);
        }
    }

    /** Resets just this row and pulses the reset icon. */
    private void reset(OptionsMenu menu) {
        // An unchanged entry gets no spin and no change report.
        if (!entry.isChanged()) {
            return;
        }
        // Starts the spin that drawResetIcon reads under the same key.
        menu.input().pulse("reset:" + entry.id());
        change(menu, entry::resetToDefault);
    }
}
