/*
 * A 28 px row that shows a label on the left and ON or OFF on the right, reading the current
 * boolean through getValue on every render. A click anywhere in the row writes the opposite of the
 * current value through setValue, so the caller owns the state and the row just mirrors it. A
 * tooltip is returned only while the mouse is over the row. The Builder supplies defaults (reads
 * false, writes nothing, no tooltip), and build() attaches the tooltip only when one was set.
 */
package selnenor.vault.client.gui.screen.custom.component;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.screen.custom.UIColors;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/**
 * Toggle component for boolean settings.
 * Shows "ON"/"OFF" state and toggles on click.
 */
public class UIToggle implements UIComponent {
    private static final int HEIGHT = 28;
    private static final int RADIUS = 5;

    private final String label;
    private final String description;
    private final Supplier<Boolean> getValue;
    private final Consumer<Boolean> setValue;
    /**
     * Stays null until a tooltip is set, and getTooltip then returns null.
     */
    private Supplier<List<Component>> tooltipSupplier;

    public UIToggle(String label, Supplier<Boolean> getValue, Consumer<Boolean> setValue) {
        this(label, null, getValue, setValue);
    }

    public UIToggle(String label, String description, Supplier<Boolean> getValue, Consumer<Boolean> setValue) {
        this.label = label;
        this.description = description;
        this.getValue = getValue;
        this.setValue = setValue;
    }

    public UIToggle tooltip(Supplier<List<Component>> tooltipSupplier) {
        this.tooltipSupplier = tooltipSupplier;
        return this;
    }

    public UIToggle tooltip(Component tooltip) {
        this.tooltipSupplier = () -> List.of(tooltip);
        return this;
    }

    public UIToggle tooltip(String tooltip) {
        this.tooltipSupplier = () -> List.of(Component.m_130674_(tooltip));
        return this;
    }

    @Override
    public void render(PoseStack poseStack, int x, int y, int width, int mouseX, int mouseY, Font font) {
        // Read every frame, so changes made elsewhere show up on the next render.
        boolean enabled = getValue.get();
        boolean hovered = UIColors.isInBounds(mouseX, mouseY, x, y, width, HEIGHT);

        // Background
        int bgColor = hovered ? 0xFF262523 : 0xFF212121;
        UIColors.drawRoundedRect(poseStack, x, y, width, HEIGHT, RADIUS, bgColor);

        // Label on left
        int labelY = y + (HEIGHT - 8) / 2;
        font.m_92883_(poseStack, label, x + 10, labelY, 0xFFE8E8E8);

        // ON/OFF indicator on right
        String status = enabled ? "ON" : "OFF";
        int statusColor = enabled ? 0xFFFCBA03 : 0xFF888888;
        int statusWidth = font.m_92895_(status);
        // Right-aligned with a 10 px margin: for width 200 the status starts at x + 190 minus its
        // text width.
        font.m_92883_(poseStack, status, x + width - statusWidth - 10, labelY, statusColor);
    }

    @Override
    public boolean mouseClicked(int x, int y, int width, double mouseX, double mouseY, int button) {
        if (UIColors.isInBounds(mouseX, mouseY, x, y, width, HEIGHT)) {
            // The current value is read at click time rather than cached, so the flip always
            // starts from the real state.
            setValue.accept(!getValue.get());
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
        // A tooltip is returned only when one is set and the mouse is inside the row.
        if (tooltipSupplier != null && UIColors.isInBounds(mouseX, mouseY, x, y, width, HEIGHT)) {
            return tooltipSupplier.get();
        }
        return null;
    }

    // ==================== BUILDER ====================

    public static Builder builder(String label) {
        return new Builder(label);
    }

    public static class Builder {
        private final String label;
        private String description = null;
        /**
         * Default reads false and default write does nothing, so a toggle built without value()
         * always shows OFF and cannot change.
         */
        private Supplier<Boolean> getValue = () -> false;
        private Consumer<Boolean> setValue = v -> {};
        private Supplier<List<Component>> tooltipSupplier = null;

        public Builder(String label) {
            this.label = label;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        /**
         * Getter and setter are set together so they always refer to the same state.
         */
        public Builder value(Supplier<Boolean> get, Consumer<Boolean> set) {
            this.getValue = get;
            this.setValue = set;
            return this;
        }

        public Builder tooltip(Supplier<List<Component>> tooltipSupplier) {
            this.tooltipSupplier = tooltipSupplier;
            return this;
        }

        public Builder tooltip(Component tooltip) {
            this.tooltipSupplier = () -> List.of(tooltip);
            return this;
        }

        public Builder tooltip(String tooltip) {
            this.tooltipSupplier = () -> List.of(Component.m_130674_(tooltip));
            return this;
        }

        public UIToggle build() {
            UIToggle toggle = new UIToggle(label, description, getValue, setValue);
            // Skipping the call when nothing was set leaves the toggle's tooltip null.
            if (tooltipSupplier != null) {
                toggle.tooltip(tooltipSupplier);
            }
            return toggle;
        }
    }
}
