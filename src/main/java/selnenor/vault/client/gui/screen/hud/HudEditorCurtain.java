/*
 * Draws a collapsible strip at the top of the HUD editor that holds the group toggles and layout
 * controls, and keeps track of whether it is dropped. Each frame the screen calls draw. It works
 * out how far the strip is revealed from the time since the last change and a tuck spring tied to
 * piece dragging, then updates the auto-retract timer from the pointer. After that it draws either
 * the full strip or, when almost nothing is revealed, only a small handle. The handle, the pull-up
 * tab, Tab and the retract timer all change state through setDown, and every timer reads the same
 * clock from the screen's input.
 */
package selnenor.vault.client.gui.screen.hud;

import selnenor.vault.client.gui.button.VaultButtonTint;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.client.hud.HudEntries;
import selnenor.vault.client.hud.HudEntry;
import selnenor.vault.client.hud.HudGroup;
import selnenor.vault.client.hud.HudLayout;
import selnenor.vault.client.hud.HudShow;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;

// A strip hung from the top of the editor screen holding the group toggles
// and the layout controls. When pulled up only a small handle remains.
final class HudEditorCurtain {
    /**
     * Caps the strip width; narrower screens get the screen width minus 8 instead.
     */
    private static final int MAX_WIDTH = 470;
    private static final int MARGIN = 4;
    private static final int PADDING = 5;
    private static final int GROUP_ROW_HEIGHT = 16;
    private static final int CONTROL_ROW_HEIGHT = 20;
    private static final int ROW_GAP = 3;
    private static final int BUTTON_GAP = 2;
    private static final int HANDLE_MIN_WIDTH = 64;
    private static final int HANDLE_HEIGHT = 12;
    private static final long DROP_MS = 300;
    /**
     * Each group button starts its entry this much later than the one before, so the button at
     * index 3 starts 66 ms after the change and settles at 226 ms.
     */
    private static final long STAGGER_MS = 22;
    private static final long GROUP_ENTER_MS = 160;
    // Linger before auto-retract, in milliseconds. Longer when the pointer
    // has not yet been over the curtain since it dropped.
    private static final long RETRACT_MS = 700;
    private static final long UNVISITED_RETRACT_MS = 2500;
    // How long "Reset all" waits, in milliseconds, for the second click
    // that confirms it.
    private static final long RESET_ARM_MS = 3000;
    private static final float TUCK_RATE = 16.0f;
    /**
     * The pointer still counts as over the curtain within this many pixels to the left, right and
     * below it; nothing limits it above.
     */
    private static final int AWAY_MARGIN = 10;
    /**
     * Tint added on top of the selected state for active groups.
     */
    private static final int ACTIVE_GROUP_RGB = 0xFFE680;

    private final HudEditorScreen screen;

    /**
     * The target state; the drawn position lags behind it through reveal().
     */
    private boolean down;
    // Time of the last drop or retract; the transition is clocked from it.
    private long changedAt;
    // Whether the pointer has been over the curtain since it last changed.
    private boolean visited;
    // When the pointer left the curtain, -1 while it has not.
    private long awaySince = -1;
    // Armed by the first click on "Reset", confirmed by the second; -1 when unarmed.
    private long resetArmedAt = -1;

    HudEditorCurtain(HudEditorScreen screen) {
        this.screen = screen;
    }

    /**
     * 5 * 2 + 16 + 3 + 20 gives 49 pixels.
     */
    static int height() {
        // Rows and gaps only; the margin is spacing around the curtain.
        return PADDING * 2 + GROUP_ROW_HEIGHT + ROW_GAP + CONTROL_ROW_HEIGHT;
    }

    static int margin() {
        return MARGIN;
    }

    boolean isDown() {
        return down;
    }

    void drop() {
        setDown(true);
    }

    void toggle() {
        setDown(!this.down);
    }

    /**
     * Returns early when nothing changes, so repeated drop() calls neither restart the animation
     * nor clear the visited flag.
     */
    private void setDown(boolean value) {
        if (this.down == value) {
            return;
        }
        this.down = value;
        this.changedAt = this.screen.input().now();
        this.visited = false;
        this.awaySince = -1;
    }

    private float reveal() {
        OptionsInput input = this.screen.input();
        // Dropping eases from 0 towards 1, and retracting runs 1 minus an ease-in curve, so reveal
        // falls from 1 to 0 over DROP_MS.
        float progress = GuiMotion.progress(input.now() - this.changedAt, DROP_MS);
        float dropped = this.down
                ? Easing.EASE_OUT_BACK.calc(progress)
                : 1.0f - Easing.EASE_IN_CUBIC.calc(progress);
        // Tuck the curtain away while a piece is being dragged.
        float tuck = input.spring("curtain-tuck", this.screen.isDraggingPiece() ? 1.0f : 0.0f, TUCK_RATE);
        // Multiplying means a full tuck hides the strip whatever its drop state.
        return dropped * (1.0f - tuck);
    }

    // Lower edge of the area taken by the curtain, measured from the top of the screen.
    float bottom() {
        // Gives 49 + 4 = 53 when dropped and 10 otherwise. It switches at once rather than
        // following the animation.
        return this.down && !this.screen.isDraggingPiece() ? height() + MARGIN : 10;
    }

    void draw() {
        OptionsCanvas canvas = this.screen.canvas();
        OptionsInput input = this.screen.input();
        int width = Math.min(MAX_WIDTH, this.screen.f_96543_ - 8);
        int height = height();
        // Centred horizontally and rounded to whole pixels.
        float x = Math.round((this.screen.f_96543_ - width) / 2.0f);
        // Slides from just above the screen edge down to the margin.
        float reveal = reveal();
        // At reveal 0, y is -51, fully above the screen; at reveal 1 it is -51 + 55 = 4, the
        // margin.
        float y = Math.round(-height - 2 + (height + 2 + MARGIN) * reveal);
        // Runs before the early return so the away timer is kept up every frame.
        updateRetract(x, y, width, height);
        // Below 0.02 only the handle is drawn and no "curtain" hit region is registered.
        if (reveal < 0.02f) {
            drawHandle(x + width / 2.0f);
            return;
        }
        input.hit(canvas, "curtain", x, y, width, height);
        canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, x, y, width, height);
        float innerX = x + PADDING;
        float innerWidth = width - PADDING * 2;
        drawGroups(innerX, y + PADDING, innerWidth);
        drawControls(innerX, y + PADDING + GROUP_ROW_HEIGHT + ROW_GAP, innerWidth);
        // The pull-up tab sits 4 pixels above the strip's lower edge, so it overlaps the border.
        drawPullUp(x + width / 2.0f, y + height - 4);
    }

    private void drawGroups(float left, float top, float innerWidth) {
        OptionsWidgets widgets = this.screen.widgets();
        HudGroup[] groups = HudGroup.values();
        // Equal floored widths: with five groups and innerWidth 460, (460 - 8) / 5 = 90.4 gives
        // 90.
        float groupWidth = (float) Math.floor((innerWidth - BUTTON_GAP * (groups.length - 1)) / groups.length);
        long sinceChange = this.screen.input().now() - this.changedAt;
        for (int index = 0; index < groups.length; index++) {
            HudGroup group = groups[index];
            float enter = Easing.EASE_OUT_CUBIC.calc(
                    GuiMotion.progressAfter(sinceChange, STAGGER_MS * index, GROUP_ENTER_MS));
            // Staggered entry: each button slides down into place while fading in.
            float offset = Math.round((1.0f - enter) * -4);
            float buttonX = left + index * (groupWidth + BUTTON_GAP);
            float buttonY = top + offset;
            boolean active = this.screen.isGroupActive(group);
            // Opacity never drops below 0.2, so buttons stay faintly visible during entry; each
            // push is paired with the pop below.
            this.screen.canvas().pushOpacity(Math.max(0.2f, enter));
            OptionsWidgets.Button button = widgets
                    .button("group:" + group.name(), group.shortName(), buttonX, buttonY, groupWidth, GROUP_ROW_HEIGHT)
                    .selected(active)
                    .onClick(() -> this.screen.toggleGroup(group, Screen.m_96638_()))
                    .tooltip(() -> groupTooltip(group));
            if (active) {
                button.color(ACTIVE_GROUP_RGB);
            }
            button.draw();
            this.screen.canvas().popOpacity();
        }
    }

    /**
     * Builds the group title, then one line for each non-excluded entry in the group, then the
     * shift-click hint. It is built inside a lambda, so it runs again whenever the tooltip is
     * shown.
     */
    private List<Component> groupTooltip(HudGroup group) {
        List<Component> lines = new ArrayList<>();
        lines.add(new TextComponent(group.title()));
        for (HudEntry entry : HudEntries.all()) {
            if (entry.group() != group || entry.excluded()) {
                continue;
            }
            // Entries that are switched off are shown darker.
            lines.add(entry.title().m_6881_().m_130940_(
                    entry.show() == HudShow.OFF ? ChatFormatting.DARK_GRAY : ChatFormatting.GRAY));
        }
        lines.add(new TextComponent("Shift-click: only this group").m_130940_(ChatFormatting.DARK_GRAY));
        return lines;
    }

    private void drawControls(float left, float top, float innerWidth) {
        OptionsWidgets widgets = this.screen.widgets();
        HudLayout layout = HudEntries.layout();
        // With innerWidth 460, round(110.4) = 110 is capped to 100, and the preview's round(92) =
        // 92 is capped to 88.
        float layoutWidth = Math.min(100, Math.round(innerWidth * 0.24f));
        float previewWidth = Math.min(88, Math.round(innerWidth * 0.20f));
        widgets.cycle("curtain:layout", layout.preset().label(), left, top, layoutWidth)
                .onStep(direction -> stepPreset(layout.preset(), direction))
                .tooltip(() -> List.of(new TextComponent("Layout"),
                        new TextComponent("Classic spots: where the Classic HUD had them.")
                                .m_130940_(ChatFormatting.GRAY)))
                .draw();
        widgets.cycle("curtain:preview",
                        this.screen.isPreviewInVault() ? "In a vault" : "At home",
                        left + layoutWidth + BUTTON_GAP, top, previewWidth)
                .onStep(direction -> this.screen.setPreviewInVault(!this.screen.isPreviewInVault()))
                .tooltip(() -> List.of(new TextComponent("Preview")))
                .draw();
        // Whatever width remains is split into four buttons. With innerWidth 460, restWidth is 268
        // and each button gets floor((268 - 6) / 4) = 65.
        float restX = left + layoutWidth + previewWidth + BUTTON_GAP * 2;
        float restWidth = left + innerWidth - restX;
        float buttonWidth = (float) Math.floor((restWidth - BUTTON_GAP * 3) / 4);
        // Expires 3000 ms after the first click, and the label falls back to "Reset".
        boolean armed = this.resetArmedAt >= 0
                && this.screen.input().now() - this.resetArmedAt < RESET_ARM_MS;
        widgets.button("curtain:copy", "Copy", restX, top, buttonWidth, CONTROL_ROW_HEIGHT)
                .onClick(this.screen::copyLayout)
                .tooltip(() -> List.of(new TextComponent("Copy layout code")))
                .draw();
        widgets.button("curtain:paste", "Paste", restX + buttonWidth + BUTTON_GAP, top,
                        buttonWidth, CONTROL_ROW_HEIGHT)
                .onClick(this.screen::pasteLayout)
                .tooltip(() -> List.of(new TextComponent("Paste layout code")))
                .draw();
        widgets.button("curtain:reset", armed ? "Sure?" : "Reset",
                        restX + (buttonWidth + BUTTON_GAP) * 2, top, buttonWidth, CONTROL_ROW_HEIGHT)
                .tint(VaultButtonTint.DANGER)
                .onClick(() -> {
                    // armed is captured from the frame that drew the button, so a click goes by
                    // the label the user saw.
                    if (!armed) {
                        this.resetArmedAt = this.screen.input().now();
                        return;
                    }
                    // Disarms before resetting, so the next click has to arm again.
                    this.resetArmedAt = -1;
                    this.screen.resetAll();
                })
                .tooltip(() -> List.of(new TextComponent("Reset all (click twice)")))
                .draw();
        widgets.button("curtain:done", "Done", restX + (buttonWidth + BUTTON_GAP) * 3, top,
                        buttonWidth, CONTROL_ROW_HEIGHT)
                .tint(VaultButtonTint.CONFIRM)
                .onClick(this.screen::m_7379_)
                .draw();
    }

    // Outside of CUSTOM only MODERN and CLASSIC are cycled. From CUSTOM all
    // presets are stepped through, but CUSTOM itself is applied as MODERN.
    private void stepPreset(HudLayout.HudPreset current, int direction) {
        HudLayout.HudPreset[] choices = current == HudLayout.HudPreset.CUSTOM
                ? HudLayout.HudPreset.values()
                : new HudLayout.HudPreset[]{HudLayout.HudPreset.MODERN, HudLayout.HudPreset.CLASSIC};
        // If current is not among the choices, index stays 0 and stepping starts from the first
        // choice.
        int index = 0;
        for (int each = 0; each < choices.length; each++) {
            if (choices[each] == current) {
                index = each;
            }
        }
        // floorMod wraps negative steps: index 0 with direction -1 over two choices gives 1.
        HudLayout.HudPreset next = choices[Math.floorMod(index + direction, choices.length)];
        this.screen.applyPreset(next == HudLayout.HudPreset.CUSTOM ? HudLayout.HudPreset.MODERN : next);
    }

    private void drawPullUp(float centreX, float top) {
        OptionsCanvas canvas = this.screen.canvas();
        OptionsInput input = this.screen.input();
        // A 22-pixel tab centred on the strip.
        float handleX = Math.round(centreX - 11);
        boolean hovered = input.isHovered("curtain:up");
        canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, handleX, top, 22, HANDLE_HEIGHT - 1);
        // The caret rises one pixel and turns orange on hover.
        canvas.text("^", handleX + 9, top + 3 - (hovered ? 1 : 0), hovered ? 0xFFAA00 : 0x3F3F3F, false);
        input.hit(canvas, "curtain:up", handleX, top, 22, HANDLE_HEIGHT - 1)
                .onClick(() -> {
                    OptionsWidgets.playClick();
                    setDown(false);
                })
                .tooltip(() -> List.of(new TextComponent("Pull the curtain up"),
                        new TextComponent("Tab").m_130940_(ChatFormatting.DARK_GRAY)));
    }

    private void drawHandle(float centreX) {
        OptionsCanvas canvas = this.screen.canvas();
        OptionsInput input = this.screen.input();
        String label = activeGroupsLabel();
        // Fits the label plus 18 pixels for padding and the arrow, at least 64 wide.
        float width = Math.max(HANDLE_MIN_WIDTH, canvas.textWidth(label) + 18);
        float x = Math.round(centreX - width / 2.0f);
        // Partly off the top edge of the screen.
        float y = -3.0f;
        boolean hovered = input.isHovered("curtain:handle");
        // Nudged down by a pixel on hover.
        float lift = hovered ? 1 : 0;
        canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, x, y + lift, width, HANDLE_HEIGHT + 3);
        canvas.text(label, x + 6, y + 5 + lift, 0x3F3F3F, false);
        canvas.text("v", x + width - 10, y + 5 + lift, hovered ? 0xFFAA00 : 0x3F3F3F, false);
        // The hit region uses the unlifted y, so it does not move on hover.
        input.hit(canvas, "curtain:handle", x, y, width, HANDLE_HEIGHT + 3)
                .onClick(() -> {
                    OptionsWidgets.playClick();
                    setDown(true);
                })
                .tooltip(() -> List.of(new TextComponent("Pull the curtain down"),
                        new TextComponent("Tab").m_130940_(ChatFormatting.DARK_GRAY)));
    }

    /**
     * No active groups gives "No groups" and all of them gives "All groups". One or two are listed
     * by short name, and three or more are shown as a count such as "3 groups".
     */
    private String activeGroupsLabel() {
        List<String> active = new ArrayList<>();
        for (HudGroup group : HudGroup.values()) {
            if (this.screen.isGroupActive(group)) {
                active.add(group.shortName());
            }
        }
        if (active.isEmpty()) {
            return "No groups";
        }
        if (active.size() == HudGroup.values().length) {
            return "All groups";
        }
        return active.size() > 2 ? active.size() + " groups" : String.join(", ", active);
    }

    private void updateRetract(float x, float y, float width, float height) {
        OptionsInput input = this.screen.input();
        double pointerX = input.mouseX();
        double pointerY = input.mouseY();
        // A negative pointer x is treated as no pointer. When up, dragging or pointer-less, the
        // away timer is cleared so it cannot fire later.
        if (!this.down || this.screen.isDraggingPiece() || pointerX < 0) {
            this.awaySince = -1;
            return;
        }
        // Only the strip area widened by AWAY_MARGIN counts.
        boolean over = pointerX >= x - AWAY_MARGIN && pointerX < x + width + AWAY_MARGIN
                && pointerY < y + height + AWAY_MARGIN;
        if (over) {
            this.visited = true;
            this.awaySince = -1;
            return;
        }
        long now = input.now();
        // The first frame away only stamps the time; the countdown begins from it.
        if (this.awaySince < 0) {
            this.awaySince = now;
            return;
        }
        // After a visit the strip retracts more than 700 ms after the pointer leaves. If it was
        // never visited, it waits more than 2500 ms.
        if (now - this.awaySince > (this.visited ? RETRACT_MS : UNVISITED_RETRACT_MS)) {
            setDown(false);
        }
    }
}
