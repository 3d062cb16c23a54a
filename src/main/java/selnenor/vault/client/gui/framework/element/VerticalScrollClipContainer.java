package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.spi.AbstractSpatialElement;
import selnenor.vault.client.gui.framework.element.spi.IElement;
import selnenor.vault.client.gui.framework.element.spi.IGuiEventElement;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.render.NineSlice;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.render.spi.ITooltipRenderer;
import selnenor.vault.client.gui.framework.spatial.Padding;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISize;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.NotNull;

/**
 * A container whose children scroll up and down inside a clipped viewport, with a scroll bar on
 * its right edge. Children are placed in the coordinates of the scrolled content: (0, 0) is the
 * top left of the viewport when scrolled to the top, and a child needs no layout strategy to sit
 * inside it. The content is as tall as its lowest child; once it is taller than the viewport the
 * bar's handle can be dragged, the bar clicked, or the mouse wheel turned over the container.
 * The viewport is the container's rectangle less the padding and the bar.
 */
public class VerticalScrollClipContainer<E extends VerticalScrollClipContainer<E>> extends ContainerElement<E> {

    /**
     * Width of the bar: a 12 px handle inside a 1 px frame.
     */
    public static final int SCROLLBAR_WIDTH = 14;
    /**
     * Space between the viewport and the bar.
     */
    public static final int SCROLLBAR_GAP = 3;
    /**
     * Pixels scrolled per notch of the mouse wheel.
     */
    private static final int SCROLL_STEP = 10;
    /**
     * Mouse position handed to the content while the pointer is outside the viewport, so nothing
     * clipped away looks hovered.
     */
    private static final int OUTSIDE = Integer.MIN_VALUE / 2;

    protected final Padding padding;
    @Nullable
    protected final NineSlice.TextureRegion background;
    protected final ElasticContainerElement<?> innerContainerElement;
    protected final VerticalScrollBarElement<?> verticalScrollBarElement;

    public VerticalScrollClipContainer(ISpatial spatial) {
        this(spatial, Padding.ZERO);
    }

    public VerticalScrollClipContainer(ISpatial spatial, Padding padding) {
        this(spatial, padding, null);
    }

    public VerticalScrollClipContainer(ISpatial spatial, Padding padding, @Nullable NineSlice.TextureRegion background) {
        this(spatial, padding, background, ScreenTextures.SCROLLBAR_HANDLE, ScreenTextures.SCROLLBAR_HANDLE_DISABLED, ScreenTextures.INSET_GREY_BACKGROUND);
    }

    public VerticalScrollClipContainer(ISpatial spatial, Padding padding, @Nullable NineSlice.TextureRegion background,
                                       TextureAtlasRegion scrollbarHandle, TextureAtlasRegion scrollbarHandleDisabled,
                                       @Nullable NineSlice.TextureRegion scrollbarBackground) {
        super(spatial);
        this.padding = padding;
        this.background = background;
        this.innerContainerElement = new ElasticContainerElement<>(Spatials.size(this.innerWidth(), 0));
        this.verticalScrollBarElement = new VerticalScrollBarElement<>(
                Spatials.positionXYZ(spatial.width() - SCROLLBAR_WIDTH, 0, 1).size(SCROLLBAR_WIDTH, spatial.height()),
                scrollbarHandle, scrollbarHandleDisabled, scrollbarBackground, this);
        // The bar follows the container's right edge and height, whatever layout gave it.
        this.verticalScrollBarElement.layout((screen, gui, parent, world) ->
                world.positionXYZ(parent.right() - SCROLLBAR_WIDTH, parent.y(), parent.z() + 1).size(SCROLLBAR_WIDTH, parent.height()));
        super.addElement(this.innerContainerElement);
        super.addElement(this.verticalScrollBarElement);
    }

    // === [Children] ===

    /**
     * Children go into the scrolled content.
     */
    @Override
    public <T extends IElement> T addElement(T element) {
        return this.innerContainerElement.addElement(element);
    }

    @Override
    public void removeElement(IElement element) {
        this.innerContainerElement.removeElement(element);
    }

    @Override
    public void removeAllElements() {
        this.innerContainerElement.removeAllElements();
    }

    @Override
    public List<IElement> getElements() {
        return this.innerContainerElement.getElements();
    }

    // === [Sizes] ===

    /**
     * The width the container wants; by default the width it was given.
     */
    public int getCalculatedWidth() {
        return this.worldSpatial.width();
    }

    /**
     * The width of the viewport, which children should fill at most.
     */
    public int innerWidth() {
        return this.getCalculatedWidth() - this.padding.horizontal() - SCROLLBAR_WIDTH - SCROLLBAR_GAP;
    }

    /**
     * The height of the viewport.
     */
    public int innerHeight() {
        return this.worldSpatial.height() - this.padding.vertical();
    }

    protected int viewportX() {
        return this.worldSpatial.x() + this.padding.left();
    }

    protected int viewportY() {
        return this.worldSpatial.y() + this.padding.top();
    }

    protected boolean viewportContains(double mouseX, double mouseY) {
        return mouseX >= this.viewportX() && mouseX < this.viewportX() + this.innerWidth()
                && mouseY >= this.viewportY() && mouseY < this.viewportY() + this.innerHeight();
    }

    /**
     * The height of the content, from its top to its lowest child's bottom edge.
     */
    public int getContentHeight() {
        return this.innerContainerElement.getWorldSpatial().height();
    }

    /**
     * How far the content can scroll, 0 when it fits.
     */
    public int getMaxScroll() {
        return Math.max(0, this.getContentHeight() - this.innerHeight());
    }

    public boolean canScroll() {
        return this.getMaxScroll() > 0;
    }

    /**
     * The number of pixels the content is scrolled up by now.
     */
    public int getScrollOffset() {
        return Math.round(this.verticalScrollBarElement.getValue() * this.getMaxScroll());
    }

    /**
     * Scrolls by the given number of pixels (positive scrolls down).
     */
    public void scrollBy(int pixels) {
        int maxScroll = this.getMaxScroll();
        if (maxScroll > 0) {
            this.verticalScrollBarElement.setValue((float) (this.getScrollOffset() + pixels) / maxScroll);
        }
    }

    private double toContentX(double mouseX) {
        return mouseX - this.viewportX();
    }

    private double toContentY(double mouseY) {
        return mouseY - this.viewportY() + this.getScrollOffset();
    }

    // === [Layout] ===

    @Override
    protected void layoutChildren(ISize screen, ISpatial gui) {
        this.verticalScrollBarElement.onLayout(screen, gui, this.worldSpatial);
        this.innerContainerElement.getSpatial().width(this.innerWidth());
        this.innerContainerElement.onLayout(screen, gui, Spatials.size(this.innerWidth(), this.innerHeight()));
        // The content may have shrunk; keep the offset inside the new range.
        this.verticalScrollBarElement.setValue(this.verticalScrollBarElement.getValue());
    }

    // === [Rendering] ===

    @Override
    public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        if (this.background != null) {
            renderer.render(this.background, poseStack, this.worldSpatial);
        }
        boolean inside = this.viewportContains(mouseX, mouseY);
        int contentMouseX = inside ? (int) this.toContentX(mouseX) : OUTSIDE;
        int contentMouseY = inside ? (int) this.toContentY(mouseY) : OUTSIDE;
        renderer.beginClipRegion(Spatials.positionXYZ(this.viewportX(), this.viewportY(), this.worldSpatial.z()).size(this.innerWidth(), this.innerHeight()));
        try {
            poseStack.m_85836_();
            poseStack.m_85837_(this.viewportX(), this.viewportY() - this.getScrollOffset(), this.worldSpatial.z());
            if (this.innerContainerElement.isVisible()) {
                this.innerContainerElement.render(renderer, poseStack, contentMouseX, contentMouseY, partialTick);
            }
            poseStack.m_85849_();
        } finally {
            renderer.endClipRegion();
        }
        if (this.verticalScrollBarElement.isVisible()) {
            this.verticalScrollBarElement.render(renderer, poseStack, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public boolean onHoverTooltip(ITooltipRenderer tooltipRenderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, TooltipFlag tooltipFlag) {
        if (!this.isVisible() || !this.containsMouse(mouseX, mouseY)) {
            return false;
        }
        if (this.viewportContains(mouseX, mouseY)) {
            // The content sees the mouse in its own coordinates; the pose is moved back so the
            // tooltip still appears at the pointer.
            int offsetX = this.viewportX();
            int offsetY = this.viewportY() - this.getScrollOffset();
            poseStack.m_85836_();
            poseStack.m_85837_(offsetX, offsetY, 0.0);
            boolean shown = this.innerContainerElement.onHoverTooltip(tooltipRenderer, poseStack, mouseX - offsetX, mouseY - offsetY, tooltipFlag);
            poseStack.m_85849_();
            if (shown) {
                return true;
            }
        }
        return this.renderTooltip(tooltipRenderer, poseStack, mouseX, mouseY) || this.tooltip.onHoverTooltip(tooltipRenderer, poseStack, mouseX, mouseY, tooltipFlag);
    }

    // === [Input] ===
    // The container's own hooks (onMouseClicked, onMouseScrolled, ...) receive content
    // coordinates; the listener methods below turn screen coordinates into them.

    @Override
    public void m_94757_(double mouseX, double mouseY) {
        if (this.isEnabled()) {
            this.verticalScrollBarElement.m_94757_(mouseX, mouseY);
            this.onMouseMoved(this.toContentX(mouseX), this.toContentY(mouseY));
        }
    }

    @Override
    public void onMouseMoved(double mouseX, double mouseY) {
        this.innerContainerElement.m_94757_(mouseX, mouseY);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!this.isEnabled() || !this.containsMouse(mouseX, mouseY)) {
            return false;
        }
        if (this.verticalScrollBarElement.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        return this.viewportContains(mouseX, mouseY) && this.onMouseClicked(this.toContentX(mouseX), this.toContentY(mouseY), button);
    }

    @Override
    public boolean onMouseClicked(double mouseX, double mouseY, int button) {
        return this.isVisible() && this.innerContainerElement.isVisible() && this.innerContainerElement.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Releases reach the bar and the content wherever the mouse is, so drags always end.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (!this.isEnabled()) {
            return false;
        }
        boolean handled = this.verticalScrollBarElement.m_6348_(mouseX, mouseY, button);
        return this.onMouseReleased(this.toContentX(mouseX), this.toContentY(mouseY), button) || handled;
    }

    @Override
    public boolean onMouseReleased(double mouseX, double mouseY, int button) {
        return this.innerContainerElement.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (!this.isEnabled()) {
            return false;
        }
        if (this.verticalScrollBarElement.m_7979_(mouseX, mouseY, button, deltaX, deltaY)) {
            return true;
        }
        return this.onMouseDragged(this.toContentX(mouseX), this.toContentY(mouseY), button, deltaX, deltaY);
    }

    @Override
    public boolean onMouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return this.innerContainerElement.m_7979_(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (!this.isEnabled() || !this.containsMouse(mouseX, mouseY)) {
            return false;
        }
        boolean inside = this.viewportContains(mouseX, mouseY);
        return this.onMouseScrolled(inside ? this.toContentX(mouseX) : OUTSIDE, inside ? this.toContentY(mouseY) : OUTSIDE, delta);
    }

    /**
     * A child under the mouse takes the wheel first; otherwise the content scrolls. The wheel is
     * taken even at either end, so the screen behind does not scroll instead.
     */
    @Override
    public boolean onMouseScrolled(double mouseX, double mouseY, double delta) {
        if (this.innerContainerElement.m_6050_(mouseX, mouseY, delta)) {
            return true;
        }
        this.scrollBy((int) Math.round(-delta * SCROLL_STEP));
        return true;
    }

    @Override
    public boolean onKeyPressed(int key, int scanCode, int mods) {
        return this.innerContainerElement.m_7933_(key, scanCode, mods);
    }

    @Override
    public boolean onKeyReleased(int key, int scanCode, int mods) {
        return this.innerContainerElement.m_7920_(key, scanCode, mods);
    }

    @Override
    public boolean onCharTyped(char key, int mods) {
        return this.innerContainerElement.m_5534_(key, mods);
    }

    /**
     * The bar at the right edge of a scroll container. Its value runs from 0 (top) to 1
     * (bottom). The handle is drawn disabled, and ignores the mouse, while the content fits.
     */
    public static class VerticalScrollBarElement<E extends VerticalScrollBarElement<E>> extends AbstractSpatialElement<E> implements IRenderedElement, IGuiEventElement {

        public static final int HANDLE_HEIGHT = 15;

        private final TextureAtlasRegion handle;
        private final TextureAtlasRegion handleDisabled;
        @Nullable
        private final NineSlice.TextureRegion background;
        private final VerticalScrollClipContainer<?> container;
        private float value;
        private boolean visible;
        private boolean dragging;
        private double grabOffset;

        public VerticalScrollBarElement(ISpatial spatial, TextureAtlasRegion handle, TextureAtlasRegion handleDisabled,
                                        @Nullable NineSlice.TextureRegion background, VerticalScrollClipContainer<?> container) {
            super(spatial);
            this.handle = handle;
            this.handleDisabled = handleDisabled;
            this.background = background;
            this.container = container;
            this.visible = true;
        }

        public float getValue() {
            return this.value;
        }

        public void setValue(float value) {
            this.value = Float.isNaN(value) ? 0.0F : Mth.m_14036_(value, 0.0F, 1.0F);
        }

        public boolean isDragging() {
            return this.dragging;
        }

        private int trackTop() {
            return this.worldSpatial.y() + 1;
        }

        private int trackLength() {
            return Math.max(0, this.worldSpatial.height() - 2 - HANDLE_HEIGHT);
        }

        private int handleY() {
            return this.trackTop() + Math.round(this.value * this.trackLength());
        }

        private void setValueFromMouse(double mouseY) {
            int length = this.trackLength();
            if (length > 0) {
                this.setValue((float) ((mouseY - this.grabOffset - this.trackTop()) / length));
            }
        }

        @Override
        public boolean isVisible() {
            return this.visible;
        }

        @Override
        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        @Override
        public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
            if (this.background != null) {
                renderer.render(this.background, poseStack, this.worldSpatial);
            }
            TextureAtlasRegion texture = this.container.canScroll() ? this.handle : this.handleDisabled;
            renderer.render(texture, poseStack, this.worldSpatial.x() + 1, this.handleY(), this.worldSpatial.z() + 1, this.worldSpatial.width() - 2, HANDLE_HEIGHT);
        }

        /**
         * A press on the handle grabs it where it was pressed; a press elsewhere on the bar
         * centres the handle on the pointer and grabs it there.
         */
        @Override
        public boolean onMouseClicked(double mouseX, double mouseY, int button) {
            if (button != 0 || !this.container.canScroll()) {
                return false;
            }
            int handleY = this.handleY();
            if (mouseY >= handleY && mouseY < handleY + HANDLE_HEIGHT) {
                this.grabOffset = mouseY - handleY;
            } else {
                this.grabOffset = HANDLE_HEIGHT / 2.0;
                this.setValueFromMouse(mouseY);
            }
            this.dragging = true;
            return true;
        }

        /**
         * Drags move the grabbed handle wherever the pointer is.
         */
        @Override
        public boolean m_7979_(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
            if (!this.isEnabled() || !this.dragging) {
                return false;
            }
            this.setValueFromMouse(mouseY);
            return true;
        }

        /**
         * A release anywhere lets go of the handle.
         */
        @Override
        public boolean m_6348_(double mouseX, double mouseY, int button) {
            boolean wasDragging = this.dragging;
            this.dragging = false;
            return wasDragging;
        }

        @Override
        public boolean onMouseScrolled(double mouseX, double mouseY, double delta) {
            this.container.scrollBy((int) Math.round(-delta * SCROLL_STEP));
            return true;
        }

    }

}
