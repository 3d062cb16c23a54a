/*
 * Shows a fixed-height row with a label on the left and a value on the right, and runs a callback
 * when clicked anywhere in the row. The value is fetched from the supplier on every render, so the
 * row shows whatever the callback changed without the button holding that state. The optional
 * tooltip supplier is queried only while the mouse is over the row.
 */
package selnenor.vault.client.gui.screen.custom.component;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.screen.custom.UIColors;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/**
 * Button that cycles through a set of values when clicked.
 */
public class UICycleButton implements UIComponent {

    /**
     * Shared by the drawing, click and tooltip hit tests and by getHeight.
     */
    private static final int HEIGHT = 28;
    private static final int RADIUS = 5;

    private final String label;
    private final Supplier<String> getValue;
    private final Runnable onCycle;
    private Supplier<List<Component>> tooltipSupplier;

    public UICycleButton(String label, Supplier<String> getValue, Runnable onCycle) {
        this.label = label;
        this.getValue = getValue;
        this.onCycle = onCycle;
    }

    public UICycleButton tooltip(Supplier<List<Component>> tooltipSupplier) {
        this.tooltipSupplier = tooltipSupplier;
        return this;
    }

    public UICycleButton tooltip(Component tooltip) {
        this.tooltipSupplier = () -> List.of(tooltip);
        return this;
    }

    public UICycleButton tooltip(String tooltip) {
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
        int labelY = y + HEIGHT / 2 - 4;
        // Label and value share one line at y + 28 / 2 - 4 = y + 10.
        font.m_92883_(poseStack, label, x + 10, labelY, 0xFFE8E8E8);

        // Current value on right
        String value = getValue.get();
        int valueWidth = font.m_92895_(value);
        // The value is right-aligned with a 10-pixel margin: with width 200 and a valueWidth of
        // 40, it starts at x + 150.
        int valueX = x + width - valueWidth - 10;
        int valueColor = hovered ? 0xFFFFC526 : 0xFFFCBA03;
        font.m_92883_(poseStack, value, valueX, labelY, valueColor);
    }

    @Override
    public boolean mouseClicked(int x, int y, int width, double mouseX, double mouseY, int button) {
        if (UIColors.isInBounds(mouseX, mouseY, x, y, width, HEIGHT)) {
            // Any mouse button cycles. The button never picks the next value itself; it only calls
            // onCycle, and the next render reads the new value from getValue.
            onCycle.run();
            return true;
        }
        return false;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    @Override
    public List<Component> getTooltip(int x, int y, int width, double mouseX, double mouseY) {
        // Returns null when no tooltip is set or the mouse is outside the row, which the interface
        // treats as no tooltip.
        if (tooltipSupplier != null && UIColors.isInBounds(mouseX, mouseY, x, y, width, HEIGHT)) {
            return tooltipSupplier.get();
        }
        return null;
    }

    // Factory method
    public static UICycleButton of(String label, Supplier<String> getValue, Runnable onCycle) {
        return new UICycleButton(label, getValue, onCycle);
    }
}
