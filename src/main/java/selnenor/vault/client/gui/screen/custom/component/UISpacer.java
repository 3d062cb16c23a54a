/*
 * An invisible component that only reserves vertical space: it draws nothing, never handles clicks
 * and reports the height it was built with. The factories give preset heights of 4, 16 and 24 px,
 * or any height passed in.
 */
package selnenor.vault.client.gui.screen.custom.component;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;

/**
 * Simple spacer component for adding vertical space between elements.
 */
public class UISpacer implements UIComponent {
    private final int height;

    public UISpacer(int height) {
        this.height = height;
    }

    @Override
    public void render(PoseStack poseStack, int x, int y, int width, int mouseX, int mouseY, Font font) {
        // Nothing to render
    }

    @Override
    public boolean mouseClicked(int x, int y, int width, double mouseX, double mouseY, int button) {
        // Returning false leaves the click for other components.
        return false;
    }

    @Override
    public int getHeight() {
        return height;
    }

    // Factory methods
    public static UISpacer small() { return new UISpacer(4); }
    public static UISpacer medium() { return new UISpacer(16); }
    public static UISpacer large() { return new UISpacer(24); }
    public static UISpacer of(int height) { return new UISpacer(height); }
}
