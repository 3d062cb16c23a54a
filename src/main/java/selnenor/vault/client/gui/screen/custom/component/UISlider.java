/*
 * A 28 px settings row that shows a label, a formatted value on the right and a track whose filled
 * part and knob follow getValue in the 0 to 1 range. Each render records the track's position and
 * width in fields, and the mouse handlers turn a mouse x into a fraction from those recorded
 * values, so clicks map onto the layout from the last render. A press anywhere in the row starts a
 * drag and sets the value at once; later drag events keep setting it until a release ends the
 * drag. A tooltip can be attached through chainable overloads and is returned only while the mouse
 * is over the row.
 */
package selnenor.vault.client.gui.screen.custom.component;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.screen.custom.UIColors;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Slider component with label, value display, and interactive slider track.
 * Supports tooltips and provides immediate value feedback on drag.
 */
public class UISlider implements UIComponent {
    private static final int HEIGHT = 28;
    private static final int RADIUS = 5;
    private static final int SLIDER_HEIGHT = 6;
    private static final int KNOB_SIZE = 12;

    private final String label;
    private final Supplier<String> displayValue;
    private final Supplier<Float> getValue;
    private final Consumer<Float> setValue;
    /**
     * Stays null until a tooltip overload is called, and getTooltip returns null in that case.
     */
    private Supplier<List<Component>> tooltipSupplier;

    // Internal state
    private boolean dragging = false;
    /**
     * Written by render and read by updateValueFromMouse, so the mouse maps onto the track as it
     * was last drawn.
     */
    private int sliderX, sliderY, sliderWidth;

    public UISlider(String label, Supplier<String> displayValue,
                    Supplier<Float> getValue, Consumer<Float> setValue) {
        this.label = label;
        this.displayValue = displayValue;
        this.getValue = getValue;
        this.setValue = setValue;
    }

    public UISlider tooltip(Supplier<List<Component>> tooltipSupplier) {
        this.tooltipSupplier = tooltipSupplier;
        return this;
    }

    public UISlider tooltip(Component tooltip) {
        this.tooltipSupplier = () -> List.of(tooltip);
        return this;
    }

    public UISlider tooltip(String tooltip) {
        this.tooltipSupplier = () -> List.of(Component.m_130674_(tooltip));
        return this;
    }

    @Override
    public void render(PoseStack poseStack, int x, int y, int width, int mouseX, int mouseY, Font font) {
        boolean hovered = UIColors.isInBounds(mouseX, mouseY, x, y, width, HEIGHT);

        // Background
        int bgColor = hovered ? 0xFF262523 : 0xFF212121;
        UIColors.drawRoundedRect(poseStack, x, y, width, HEIGHT, RADIUS, bgColor);

        // Label on left
        font.m_92883_(poseStack, label, x + 10, y + 4, 0xFFE8E8E8);

        // Value on right
        String valueStr = displayValue.get();
        int valueWidth = font.m_92895_(valueStr);
        font.m_92883_(poseStack, valueStr, x + width - valueWidth - 10, y + 4, 0xFFFCBA03);

        // Slider track
        int padding = 10;
        sliderX = x + padding;
        // The 6 px track starts 10 px above the row's bottom edge, at y+18, and ends at y+24.
        sliderY = y + HEIGHT - 10;
        // With a 10 px margin on each side, a 200 px row gives a 180 px track.
        sliderWidth = width - padding * 2;

        // Track background
        UIColors.fill(poseStack, sliderX, sliderY, sliderWidth, SLIDER_HEIGHT, 0xFF383838);

        // Filled portion
        float value = Mth.m_14036_(getValue.get(), 0f, 1f);
        // The int cast truncates, so a value of 0.5 on a 180 px track fills 90 px.
        int filledWidth = (int)(sliderWidth * value);
        UIColors.fill(poseStack, sliderX, sliderY, filledWidth, SLIDER_HEIGHT, 0xFFFCBA03);

        // Knob
        int knobX = sliderX + filledWidth - KNOB_SIZE / 2;
        // sliderY + 3 - 6 puts the 12 px knob 3 px above the track, so it overhangs the 6 px track
        // by 3 px on each side.
        int knobY = sliderY + SLIDER_HEIGHT / 2 - KNOB_SIZE / 2;
        UIColors.drawRoundedRect(poseStack, knobX, knobY, KNOB_SIZE, KNOB_SIZE, KNOB_SIZE / 2, 0xFFFFFFFF);
    }

    @Override
    public boolean mouseClicked(int x, int y, int width, double mouseX, double mouseY, int button) {
        // Any point in the row starts a drag, not only the track itself.
        if (UIColors.isInBounds(mouseX, mouseY, x, y, width, HEIGHT)) {
            dragging = true;
            updateValueFromMouse(mouseX);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(int x, int y, int width, double mouseX, double mouseY,
                                int button, double dragX, double dragY) {
        // Bounds are not checked again here, so a drag keeps updating after the mouse leaves the
        // row until release.
        if (dragging) {
            updateValueFromMouse(mouseX);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(int x, int y, int width, double mouseX, double mouseY, int button) {
        // Only a release that ends an active drag is reported as handled.
        if (dragging) {
            dragging = false;
            return true;
        }
        return false;
    }

    private void updateValueFromMouse(double mouseX) {
        // With sliderX = 10, sliderWidth = 180 and mouseX = 145 this gives 135 / 180 = 0.75; a
        // mouse left of the track gives a negative value before the 0 to 1 bounds are applied.
        float value = (float)(mouseX - sliderX) / sliderWidth;
        value = Mth.m_14036_(value, 0f, 1f);
        setValue.accept(value);
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    @Override
    public List<Component> getTooltip(int x, int y, int width, double mouseX, double mouseY) {
        if (tooltipSupplier != null && UIColors.isInBounds(mouseX, mouseY, x, y, width, HEIGHT)) {
            return tooltipSupplier.get();
        }
        return null;
    }

    // ==================== FACTORY ====================

    public static UISlider of(String label, Supplier<String> displayValue,
                              Supplier<Float> getValue, Consumer<Float> setValue) {
        // Same as calling the constructor, for use in chained layout code.
        return new UISlider(label, displayValue, getValue, setValue);
    }
}
