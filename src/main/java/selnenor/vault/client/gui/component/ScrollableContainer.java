package selnenor.vault.client.gui.component;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector4f;

import java.awt.Rectangle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiComponent;

/**
 * A clipped area whose content is drawn by a callback and scrolled vertically. The callback draws
 * from (0, 0) within the area and reports how tall its content turned out through setInnerHeight;
 * once that is taller than the area, the mouse wheel scrolls it and a thin bar shows on the right.
 */
public class ScrollableContainer {
    private static final int SCROLLBAR_WIDTH = 4;
    private static final int SCROLL_STEP = 10;
    private static final int SCROLLBAR_TRACK_ARGB = 0x40000000;
    private static final int SCROLLBAR_THUMB_ARGB = 0xFF8B8B8B;

    private final ContentRenderer renderer;
    private Rectangle bounds = new Rectangle();
    private int innerHeight;
    private int yOffset;

    public ScrollableContainer(ContentRenderer renderer) {
        this.renderer = renderer;
    }

    public Rectangle getBounds() {
        return this.bounds;
    }

    public void setBounds(Rectangle bounds) {
        this.bounds = bounds;
        this.clampOffset();
    }

    /**
     * The area the content may draw in, relative to the container: its full height and its width
     * less the scrollbar.
     */
    public Rectangle getRenderableBounds() {
        return new Rectangle(0, 0, Math.max(0, this.bounds.width - SCROLLBAR_WIDTH), this.bounds.height);
    }

    public int getInnerHeight() {
        return this.innerHeight;
    }

    public void setInnerHeight(int innerHeight) {
        this.innerHeight = innerHeight;
        this.clampOffset();
    }

    public int getYOffset() {
        return this.yOffset;
    }

    public boolean isScrollable() {
        return this.innerHeight > this.bounds.height;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return this.bounds.contains(mouseX, mouseY);
    }

    /**
     * Scrolls by ten pixels per wheel notch while the mouse is over the area; answers whether the
     * scroll was used.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (!this.isMouseOver(mouseX, mouseY) || !this.isScrollable()) {
            return false;
        }
        this.yOffset -= (int) Math.round(delta * SCROLL_STEP);
        this.clampOffset();
        return true;
    }

    private void clampOffset() {
        int max = Math.max(0, this.innerHeight - this.bounds.height);
        this.yOffset = Math.max(0, Math.min(this.yOffset, max));
    }

    public void render(PoseStack matrixStack, int mouseX, int mouseY, float partialTicks) {
        Minecraft minecraft = Minecraft.m_91087_();
        double guiScale = minecraft.m_91268_().m_85449_();
        int screenHeight = minecraft.m_91268_().m_85442_();
        // The scissor box is in window pixels, counted from the bottom, and follows the pose's
        // translation.
        Vector4f origin = new Vector4f(0.0F, 0.0F, 0.0F, 1.0F);
        origin.m_123607_(matrixStack.m_85850_().m_85861_());
        float originX = origin.m_123601_();
        float originY = origin.m_123615_();
        int left = (int) ((originX + this.bounds.x) * guiScale);
        int bottom = (int) (screenHeight - (originY + this.bounds.y + this.bounds.height) * guiScale);
        RenderSystem.m_69488_(left, Math.max(0, bottom), (int) (this.bounds.width * guiScale), (int) (this.bounds.height * guiScale));

        matrixStack.m_85836_();
        matrixStack.m_85837_(this.bounds.x, this.bounds.y - this.yOffset, 0.0);
        this.renderer.render(matrixStack, mouseX - this.bounds.x, mouseY - this.bounds.y + this.yOffset, partialTicks);
        matrixStack.m_85849_();

        RenderSystem.m_69471_();

        if (this.isScrollable()) {
            int trackX = this.bounds.x + this.bounds.width - SCROLLBAR_WIDTH;
            GuiComponent.m_93172_(matrixStack, trackX, this.bounds.y, trackX + SCROLLBAR_WIDTH, this.bounds.y + this.bounds.height, SCROLLBAR_TRACK_ARGB);
            int thumbHeight = Math.max(8, this.bounds.height * this.bounds.height / this.innerHeight);
            int maxOffset = this.innerHeight - this.bounds.height;
            int thumbY = this.bounds.y + (this.bounds.height - thumbHeight) * this.yOffset / Math.max(1, maxOffset);
            GuiComponent.m_93172_(matrixStack, trackX, thumbY, trackX + SCROLLBAR_WIDTH, thumbY + thumbHeight, SCROLLBAR_THUMB_ARGB);
        }
    }

    /**
     * Draws the content, with the mouse position given relative to the content's top-left corner.
     */
    @FunctionalInterface
    public interface ContentRenderer {
        void render(PoseStack matrixStack, int mouseX, int mouseY, float partialTicks);
    }
}
