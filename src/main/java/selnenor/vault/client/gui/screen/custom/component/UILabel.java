package selnenor.vault.client.gui.screen.custom.component;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;

/**
 * Simple text label component for headers, descriptions, and status text.
 */
public class UILabel implements UIComponent {

    private final String text;
    private final int color;
    private final int height;

    public UILabel(String text) {
        // Default label: gray and 16 pixels tall, which puts the text (16 - 8) / 2 = 4 pixels
        // below y.
        this(text, 0xFF888888, 16);
    }

    public UILabel(String text, int color) {
        this(text, color, 16);
    }

    /**
     * Height only sets layout spacing and the vertical offset; the text is drawn without clipping
     * to it.
     */
    public UILabel(String text, int color, int height) {
        this.text = text;
        this.color = color;
        this.height = height;
    }

    @Override
    public void render(PoseStack poseStack, int x, int y, int width, int mouseX, int mouseY, Font font) {
        // Center the text vertically in the given height
        font.m_92883_(poseStack, text, x, y + (height - 8) / 2, color);
    }

    @Override
    public boolean mouseClicked(int x, int y, int width, double mouseX, double mouseY, int button) {
        // Labels never handle clicks.
        return false;
    }

    @Override
    public int getHeight() {
        return height;
    }

    // Factory methods for common styles

    /**
     * Create a section header label (gray, larger spacing).
     */
    public static UILabel section(String text) {
        // A height of 20 puts the text 6 pixels below y, which leaves more room around headers.
        return new UILabel(text, 0xFF888888, 20);
    }

    /**
     * Create a title label (white, larger spacing).
     */
    public static UILabel title(String text) {
        return new UILabel(text, 0xFFE8E8E8, 20);
    }
}
