/*
 * Draws a fixed-height rounded button with a text label and runs its callback when a click lands
 * inside it. render and mouseClicked test the same box: the given x and y, the caller's width and
 * the HEIGHT constant. The style chosen at construction picks between a filled look and a
 * filled-plus-outline look.
 */
package selnenor.vault.client.gui.screen.custom.component;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.screen.custom.UIColors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;

/**
 * Styled button with a text label.
 */
public class UIButton implements UIComponent {

    public enum Style {
        PRIMARY,
        SECONDARY
    }

    /**
     * Shared by drawing, hit testing and getHeight, so changing it moves all three together.
     */
    private static final int HEIGHT = 28;
    private static final int RADIUS = 5;

    private final String label;
    private final Runnable onClick;
    private final Style style;

    public UIButton(String label, Runnable onClick) {
        this(label, onClick, Style.PRIMARY);
    }

    public UIButton(String label, Runnable onClick, Style style) {
        this.label = label;
        this.onClick = onClick;
        this.style = style;
    }

    @Override
    public void render(PoseStack poseStack, int x, int y, int width, int mouseX, int mouseY, Font font) {
        boolean hovered = UIColors.isInBounds(mouseX, mouseY, x, y, width, HEIGHT);

        if (style == Style.PRIMARY) {
            // Primary button with filled background
            int bgColor = hovered ? 0xFFFFC526 : 0xFFFCBA03;
            UIColors.drawRoundedRect(poseStack, x, y, width, HEIGHT, RADIUS, bgColor);

            // Centered white text
            int textWidth = font.m_92895_(label);
            // Centring by halves: with width 100 and a textWidth of 30, the label starts at x + 50
            // - 15 = x + 35, and integer division drops odd pixels. y + HEIGHT / 2 - 4 places the
            // text at y + 10 in the 28-pixel box.
            font.m_92883_(poseStack, label, x + width / 2 - textWidth / 2, y + HEIGHT / 2 - 4, 0xFFFFFFFF);
        } else {
            // Secondary button with outline
            int bgColor = hovered ? 0xFF262523 : 0xFF212121;
            UIColors.drawRoundedRect(poseStack, x, y, width, HEIGHT, RADIUS, bgColor);
            // The outline is drawn after the fill so it sits on top of it rather than being
            // covered.
            UIColors.drawRoundedRectOutline(poseStack, x, y, width, HEIGHT, RADIUS, 1, 0xFFFCBA03);

            // Colored text
            int textWidth = font.m_92895_(label);
            font.m_92883_(poseStack, label, x + width / 2 - textWidth / 2, y + HEIGHT / 2 - 4, 0xFFFCBA03);
        }
    }

    @Override
    public boolean mouseClicked(int x, int y, int width, double mouseX, double mouseY, int button) {
        if (UIColors.isInBounds(mouseX, mouseY, x, y, width, HEIGHT)) {
            // The callback runs before the sound plays, and returning true reports the click as
            // consumed. The button argument is never checked, so any mouse button triggers it.
            onClick.run();
            Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
            return true;
        }
        return false;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    // Factory methods
    public static UIButton primary(String label, Runnable onClick) {
        // Gives the same result as the two-argument constructor, which also defaults to PRIMARY.
        return new UIButton(label, onClick, Style.PRIMARY);
    }

    public static UIButton secondary(String label, Runnable onClick) {
        return new UIButton(label, onClick, Style.SECONDARY);
    }
}
