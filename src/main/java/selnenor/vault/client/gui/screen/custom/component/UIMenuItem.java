/*
 * A clickable navigation row, always 36 px tall, that draws a rounded background, a title with an
 * optional second line and a right-hand icon, and runs its callback when clicked. The disabled
 * state is a supplier read again on every render and every click, so it can change without
 * rebuilding the item. Hover only counts while enabled, so a disabled row keeps a flat look, hides
 * the icon and ignores clicks. The Builder starts from defaults (no subtitle, a no-op click, never
 * disabled) and passes everything to the four-argument constructor.
 */
package selnenor.vault.client.gui.screen.custom.component;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.screen.custom.UIColors;

import java.util.function.Supplier;

import net.minecraft.client.gui.Font;

/**
 * Navigation menu item with optional subtitle and chevron.
 */
public class UIMenuItem implements UIComponent {
    /**
     * The same HEIGHT sets the drawn size, the click area and getHeight, so layout and hit-testing
     * always agree.
     */
    private static final int HEIGHT = 36;
    private static final int RADIUS = 6;

    private final String title;
    private final String subtitle;
    private final Runnable onClick;
    /**
     * Kept as a supplier rather than a flag so external state can enable or disable the row
     * between frames.
     */
    private final Supplier<Boolean> isDisabled;

    public UIMenuItem(String title, Runnable onClick) {
        // A null subtitle switches render to the single-line layout with the title centred.
        this(title, null, onClick, () -> false);
    }

    public UIMenuItem(String title, String subtitle, Runnable onClick) {
        this(title, subtitle, onClick, () -> false);
    }

    public UIMenuItem(String title, String subtitle, Runnable onClick, Supplier<Boolean> isDisabled) {
        this.title = title;
        this.subtitle = subtitle;
        this.onClick = onClick;
        this.isDisabled = isDisabled;
    }

    @Override
    public void render(PoseStack poseStack, int x, int y, int width, int mouseX, int mouseY, Font font) {
        boolean disabled = isDisabled.get();
        // Hover is forced off when disabled, so neither the background nor the icon reacts to the
        // mouse.
        boolean hovered = !disabled && UIColors.isInBounds(mouseX, mouseY, x, y, width, HEIGHT);

        int bgColor = disabled ? 0xFF1A1A1A :
                hovered ? 0xFF262523 : 0xFF212121;
        UIColors.drawRoundedRect(poseStack, x, y, width, HEIGHT, RADIUS, bgColor);

        // Draw title
        int titleColor = disabled ? 0xFF888888 : 0xFFE8E8E8;
        // With a subtitle the title sits at y+6 and the subtitle at y+18; without one the offset
        // is (36 - 8) / 2 = 14, so the title sits at y+14.
        int titleY = subtitle != null ? y + 6 : y + (HEIGHT - 8) / 2;
        font.m_92883_(poseStack, title, x + 10, titleY, titleColor);

        // Draw subtitle if present
        if (subtitle != null) {
            font.m_92883_(poseStack, subtitle, x + 10, y + 18, 0xFF888888);
        }

        // Draw chevron on the right
        if (!disabled) {
            // The 12 px icon keeps a 10 px right margin, so with x = 0 and width = 200 it lands at
            // x 178, and iconY is y + (36 - 12) / 2 = y + 12.
            int iconX = x + width - 10 - 12;
            int iconY = y + (HEIGHT - 12) / 2;
            int iconColor = hovered ? 0xFFFFC526 : 0xFF888888;
            UIColors.drawIcon(poseStack, UIColors.IconType.NAVIGATE, iconX, iconY, 12, iconColor);
        }
    }

    @Override
    public boolean mouseClicked(int x, int y, int width, double mouseX, double mouseY, int button) {
        // Checked before the bounds test, so a click inside a disabled row returns false and
        // onClick never runs.
        if (isDisabled.get()) {
            return false;
        }
        if (UIColors.isInBounds(mouseX, mouseY, x, y, width, HEIGHT)) {
            onClick.run();
            // Returning true marks the click as handled.
            return true;
        }
        return false;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    // ==================== BUILDER ====================

    public static Builder builder(String title) {
        return new Builder(title);
    }

    public static class Builder {
        private final String title;
        private String subtitle = null;
        /**
         * A no-op default lets build() succeed even when onClick is never set.
         */
        private Runnable onClick = () -> {};
        private Supplier<Boolean> isDisabled = () -> false;

        public Builder(String title) {
            this.title = title;
        }

        public Builder subtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public Builder onClick(Runnable onClick) {
            this.onClick = onClick;
            return this;
        }

        public Builder disabled(Supplier<Boolean> isDisabled) {
            this.isDisabled = isDisabled;
            return this;
        }

        public Builder disabled(boolean isDisabled) {
            // Captures the value once, so this item stays fixed unless the supplier overload is
            // used instead.
            this.isDisabled = () -> isDisabled;
            return this;
        }

        public UIMenuItem build() {
            return new UIMenuItem(title, subtitle, onClick, isDisabled);
        }
    }
}
