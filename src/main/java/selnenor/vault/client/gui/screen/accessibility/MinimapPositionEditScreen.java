/*
 * Lets the user drag two markers, a 62x62 minimap panel and a 48x16 "Overlay" button, to
 * reposition them, and stores each move in IVaultOptions as a HudPosition. m_7856_ fetches the
 * options object and adds Done and Reset buttons, so the render and mouse handlers assume it has
 * run first. A left click that hits a marker records the grab offset and the dragging key, each
 * drag event turns the cursor minus that offset into a HudPosition via fromPixels, and a left
 * release clears the key. Positions are always read back from the options, so rendering follows
 * the stored values.
 */
package selnenor.vault.client.gui.screen.accessibility;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.render.HudPosition;
import selnenor.vault.client.render.IVaultOptions;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class MinimapPositionEditScreen extends Screen {
    private final Screen parent;
    private IVaultOptions vaultOptions;
    /**
     * The minimap grab offset is measured from the panel's top-left corner.
     */
    private int offsetX, offsetY;
    /**
     * The overlay grab offset is measured from the button's centre, because the stored overlay
     * position is the point the button is centred on.
     */
    private int overlayOffsetX, overlayOffsetY;
    private NineSliceElement<?> minimapBg;
    /**
     * Holds "minimap", "overlay" or null (no drag). It is compared with Objects.equals, so null is
     * handled.
     */
    private String dragging = null;

    public MinimapPositionEditScreen(Screen parent) {
        super(Component.m_130674_("Edit Minimap Position"));
        this.parent = parent;
        this.minimapBg = new NineSliceElement<>(Spatials.positionXY(0, 0).size(62, 62), ScreenTextures.INSET_DARK_GREY_BACKGROUND);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        this.vaultOptions = (IVaultOptions) Minecraft.m_91087_().f_91066_;

        // Done button
        this.m_142416_(new Button(this.f_96543_ - 170, 10, 50, 20, Component.m_130674_("Done"), btn -> {
            Minecraft.m_91087_().m_91152_(parent);
        }));
        // Reset button
        this.m_142416_(new Button(this.f_96543_ - 120, 10, 50, 20, Component.m_130674_("Reset"), btn -> {
            // Reset writes defaults at once, so the next frame draws the markers there: the
            // minimap at pixel (10, 10) and the overlay at the window centre.
            vaultOptions.setMinimapPosition(computeDefaultMinimapPosition());
            vaultOptions.setMapOverlayPosition(computeDefaultOverlayPosition());
        }));
    }

    @Override
    public void m_6305_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
        this.m_7333_(poseStack);
        super.m_6305_(poseStack, mouseX, mouseY, partialTicks);

        // Render minimap background at saved minimap position
        HudPosition saved = vaultOptions.getMinimapPosition();
        // The pose is translated to the stored minimap corner so the panel, built at (0, 0), draws
        // there, and the pose is popped so later drawing is not shifted.
        poseStack.m_85836_();
        poseStack.m_85837_(saved.getScaledX(this.f_96543_), saved.getScaledY(this.f_96544_), 0.0);
        minimapBg.render(ScreenRenderers.getImmediate(), poseStack, mouseX, mouseY, partialTicks);
        poseStack.m_85849_();

        // Render overlay button at saved overlay position
        HudPosition overlayPos = vaultOptions.mapOverlayPosition();
        renderOverlayButton(poseStack, overlayPos.getScaledX(this.f_96543_), overlayPos.getScaledY(this.f_96544_));
    }

    private void renderOverlayButton(PoseStack poseStack, int x, int y) {
        int width = 48;
        int height = 16;
        // Centres the button on (x, y). For example (100, 50) gives a box from (76, 42) to (124,
        // 58), which matches the hit test in m_6375_.
        int buttonX = x - width / 2;
        int buttonY = y - height / 2;
        // Button background
        this.m_93172_(poseStack, buttonX - 1, buttonY - 1, buttonX + width + 1, buttonY + height + 1, 0xFF000000);
        this.m_93172_(poseStack, buttonX, buttonY, buttonX + width, buttonY + height, 0xFF4A90A4);
        // Button text
        Font font = Minecraft.m_91087_().f_91062_;
        String text = "Overlay";
        int textWidth = font.m_92895_(text);
        int textX = buttonX + (width - textWidth) / 2;
        // Text is centred in the button height and nudged down by 1 pixel.
        int textY = buttonY + (height - Objects.requireNonNull(font).f_92710_) / 2 + 1;
        font.m_92750_(poseStack, text, textX, textY, 0xFFFFFFFF);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only the left button (0) starts a drag, and other buttons fall through to default
        // handling.
        if (button != 0) return super.m_6375_(mouseX, mouseY, button);

        // Check minimap dragging
        HudPosition pos = vaultOptions.getMinimapPosition();
        int posX = pos.getScaledX(this.f_96543_);
        int posY = pos.getScaledY(this.f_96544_);
        // The minimap is tested first, so when the two markers overlap, the minimap wins the
        // click.
        if (mouseX >= posX && mouseX < posX + 62 && mouseY >= posY && mouseY < posY + 62) {
            // Example: with the minimap at (10, 10), a click at (30, 25) stores offset (20, 15).
            // Dragging to (130, 85) then places the corner at (110, 70).
            offsetX = (int) mouseX - posX;
            offsetY = (int) mouseY - posY;
            dragging = "minimap";
            return true;
        }

        // Check overlay button dragging
        HudPosition overlayPos = vaultOptions.mapOverlayPosition();
        int buttonWidth = 48;
        int buttonHeight = 16;
        int overlayX = overlayPos.getScaledX(this.f_96543_);
        int overlayY = overlayPos.getScaledY(this.f_96544_);
        int buttonX = overlayX - buttonWidth / 2;
        int buttonY = overlayY - buttonHeight / 2;
        if (mouseX >= buttonX && mouseX < buttonX + buttonWidth && mouseY >= buttonY && mouseY < buttonY + buttonHeight) {
            overlayOffsetX = (int) mouseX - overlayX;
            overlayOffsetY = (int) mouseY - overlayY;
            dragging = "overlay";
            return true;
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // The mouse button is not checked here, so any drag event moves whichever marker the last
        // left click grabbed.
        if (Objects.equals(dragging, "minimap")) {
            int newX = (int) (mouseX - offsetX);
            int newY = (int) (mouseY - offsetY);
            vaultOptions.setMinimapPosition(HudPosition.fromPixels(newX, newY, this.f_96543_, this.f_96544_));
            return true;
        } else if (Objects.equals(dragging, "overlay")) {
            int newX = (int) (mouseX - overlayOffsetX);
            int newY = (int) (mouseY - overlayOffsetY);
            vaultOptions.setMapOverlayPosition(HudPosition.fromPixels(newX, newY, this.f_96543_, this.f_96544_));
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            // Every left release clears the drag and reports the event as handled, even when
            // nothing was being dragged.
            dragging = null;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7043_() {
        // Don't pause the game when this screen is opened
        return false;
    }

    private HudPosition computeDefaultMinimapPosition() {
        // The minimap default uses this screen's size fields.
        return HudPosition.fromPixels(10, 10, this.f_96543_, this.f_96544_);
    }

    private HudPosition computeDefaultOverlayPosition() {
        // The overlay default reads the window size instead of the screen fields, then places the
        // overlay at the centre of that size.
        int screenWidth = Minecraft.m_91087_().m_91268_().m_85445_();
        int screenHeight = Minecraft.m_91087_().m_91268_().m_85446_();
        return HudPosition.fromPixels(screenWidth / 2, screenHeight / 2, screenWidth, screenHeight);
    }
}
