package selnenor.vault.client.gui.screen.custom;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.screen.custom.component.UIComponent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for custom vault screens.
 * Provides common functionality like navigation, scrolling, and component management.
 */
public abstract class CustomScreen extends Screen {

    // Screen dimensions and position
    protected int panelWidth = 280;
    protected int panelHeight = 240;
    protected int desiredPanelHeight = 240;
    protected static final int HEADER_HEIGHT = 30;
    protected static final int CONTENT_PADDING = 12;

    // Navigation
    protected final Screen lastScreen;

    // Layout
    protected int panelX;
    protected int panelY;
    protected int contentY;

    // Scrolling
    protected int scrollOffset = 0;
    protected int maxScrollOffset = 0;

    // Components
    protected final List<UIComponent> components = new ArrayList<>();

    /**
     * Creates a new custom screen.
     *
     * @param title      The screen title
     * @param lastScreen The screen to return to when navigating back (can be null for root screens)
     */
    protected CustomScreen(Component title, Screen lastScreen) {
        super(title);
        this.lastScreen = lastScreen;
    }

    /**
     * Creates a new custom screen with custom dimensions.
     *
     * @param title       The screen title
     * @param lastScreen  The screen to return to when navigating back
     * @param panelWidth  The desired panel width
     * @param panelHeight The desired panel height
     */
    protected CustomScreen(Component title, Screen lastScreen, int panelWidth, int panelHeight) {
        super(title);
        this.lastScreen = lastScreen;
        this.panelWidth = panelWidth;
        // Only the desired height is stored here, because panelHeight is recomputed from it in
        // m_7856_.
        this.desiredPanelHeight = panelHeight;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Calculate panel position (centered) with max height constraint
        int verticalMargin = 40;
        int maxPanelHeight = this.f_96544_ - verticalMargin;
        // The panel keeps 40 pixels of vertical margin. For example, a desired height of 240 with
        // f_96544_ 200 gives 160. The requested value is kept in desiredPanelHeight so each
        // re-init can clamp it again.
        this.panelHeight = Math.min(desiredPanelHeight, maxPanelHeight);

        // Integer halving centres the panel. For example, (480 - 280) / 2 = 100.
        this.panelX = (this.f_96543_ - panelWidth) / 2;
        this.panelY = (this.f_96544_ - panelHeight) / 2;
        this.contentY = panelY + HEADER_HEIGHT;

        // Clear and add components - buildComponents gets called here
        components.clear();
        buildComponents();

        // Calculate max scroll based on actual content height
        calculateMaxScroll();
        scrollOffset = Math.max(0, Math.min(maxScrollOffset, scrollOffset));
    }

    /**
     * Override this method to add UI components.
     * Components are rendered in the order they are added.
     */
    protected abstract void buildComponents();

    /**
     * Returns the title to display in the header.
     */
    protected String getHeaderTitle() {
        return this.f_96539_.getString();
    }

    /**
     * Returns whether this screen shows a back button.
     * Override to return false for root screens.
     */
    protected boolean showBackButton() {
        return lastScreen != null;
    }

    /**
     * Helper method to add a component.
     */
    protected <T extends UIComponent> T addComponent(T component) {
        components.add(component);
        return component;
    }

    /**
     * Calculates the maximum scroll offset based on content height.
     */
    protected void calculateMaxScroll() {
        int totalHeight = 0;
        for (UIComponent component : components) {
            // The 4-pixel gap must match the step used in renderComponents, renderTooltips and the
            // three mouse handlers. If they differ, the scroll limit no longer fits what is drawn
            // and hit-tested.
            totalHeight += component.getHeight() + 4; // +4 for spacing
        }

        int visibleHeight = panelHeight - HEADER_HEIGHT - CONTENT_PADDING * 2;
        // For example, five 40-high components give 220, and the visible height is 240 - 30 - 24 =
        // 186, so the limit is 34. When content fits, the limit stays 0 and scrolling is passed
        // on.
        maxScrollOffset = Math.max(0, totalHeight - visibleHeight);
    }

    /**
     * Calculates the content width (panel width minus padding).
     */
    protected int getContentWidth() {
        // For example, the default width of 280 minus two 12-pixel paddings gives 256.
        return panelWidth - CONTENT_PADDING * 2;
    }

    @Override
    public void m_6305_(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        // Draw semi-transparent background
        UIColors.fillScreen(poseStack, this.f_96543_, this.f_96544_, -1728053248);

        // Draw shadow
        UIColors.drawShadow(poseStack, panelX, panelY, panelWidth, panelHeight);

        // Draw main panel
        UIColors.drawRoundedRect(poseStack, panelX, panelY, panelWidth, panelHeight, 0, -15461356);

        // Draw header
        renderHeader(poseStack, mouseX, mouseY);

        // Set up scissor for content area (clip overflow)
        enableScissor(panelX, contentY, panelWidth, panelHeight - HEADER_HEIGHT);

        // Render components
        renderComponents(poseStack, mouseX, mouseY);

        // Clipping ends before tooltips, because they are drawn to the right of the panel, outside
        // the scissor box.
        disableScissor();

        // Render tooltips
        renderTooltips(poseStack, mouseX, mouseY);
    }

    /**
     * Renders tooltips for hovered components.
     */
    protected void renderTooltips(PoseStack poseStack, int mouseX, int mouseY) {
        int componentY = contentY + CONTENT_PADDING - scrollOffset;
        int componentX = panelX + CONTENT_PADDING;
        int contentWidth = getContentWidth();

        // This repeats the layout walk from renderComponents, so tooltip positions line up with
        // the drawn components.
        for (UIComponent component : components) {
            // Check if visible
            if (componentY + component.getHeight() > contentY && componentY < panelY + panelHeight) {
                // Check for tooltip
                List<Component> tooltip = component.getTooltip(componentX, componentY, contentWidth, mouseX, mouseY);
                if (tooltip != null && !tooltip.isEmpty()) {
                    // Render tooltip to the right side of the panel
                    int tooltipX = panelX + panelWidth + 4;
                    int tooltipY = componentY - 4;
                    UIColors.drawTooltip(poseStack, this.f_96547_, tooltip, tooltipX, tooltipY, this.f_96543_, this.f_96544_);
                    // The first component that returns a non-empty tooltip wins, so any later
                    // overlap is ignored.
                    break; // Only show one tooltip at a time
                }
            }
            componentY += component.getHeight() + 4;
        }
    }

    /**
     * Renders the header bar.
     */
    protected void renderHeader(PoseStack poseStack, int mouseX, int mouseY) {
        int headerY = panelY + 10;

        // Draw back/close button if applicable
        if (showBackButton()) {
            int backBtnX = panelX + CONTENT_PADDING;
            boolean hovered = isOverBackButton(mouseX, mouseY);
            int color = hovered ? -15066 : -7829368;
            UIColors.drawIcon(poseStack, UIColors.IconType.BACK, backBtnX, headerY, 16, color);
            this.f_96547_.m_92883_(poseStack, "Back", backBtnX + 20, headerY + 4, color);
        } else {
            // Draw close X button for root screens
            int closeBtnX = panelX + panelWidth - CONTENT_PADDING - 16;
            boolean hovered = isOverCloseButton(mouseX, mouseY);
            int color = hovered ? -15066 : -7829368;
            UIColors.drawIcon(poseStack, UIColors.IconType.CLOSE, closeBtnX, headerY, 16, color);
        }

        // Draw title centered in header
        String headerTitle = getHeaderTitle();
        int titleWidth = this.f_96547_.m_92895_(headerTitle);
        this.f_96547_.m_92883_(poseStack, headerTitle,
            panelX + panelWidth / 2 - titleWidth / 2,
            headerY + 4,
            -1513240);
    }

    /**
     * Renders all components.
     */
    protected void renderComponents(PoseStack poseStack, int mouseX, int mouseY) {
        int componentY = contentY + CONTENT_PADDING - scrollOffset;
        int componentX = panelX + CONTENT_PADDING;
        int contentWidth = getContentWidth();

        for (UIComponent component : components) {
            // Check if visible
            if (componentY + component.getHeight() > contentY && componentY < panelY + panelHeight) {
                component.render(poseStack, componentX, componentY, contentWidth, mouseX, mouseY, this.f_96547_);
            }
            componentY += component.getHeight() + 4;
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only button 0 reaches the header buttons and the components. Other buttons go straight
        // to the parent handler.
        if (button != 0) {
            return super.m_6375_(mouseX, mouseY, button);
        }

        // Check header buttons
        if (showBackButton() && isOverBackButton(mouseX, mouseY)) {
            navigateBack();
            return true;
        }

        if (!showBackButton() && isOverCloseButton(mouseX, mouseY)) {
            this.m_7379_();
            return true;
        }

        // Check components
        int componentY = contentY + CONTENT_PADDING - scrollOffset;
        int componentX = panelX + CONTENT_PADDING;
        int contentWidth = getContentWidth();

        for (UIComponent component : components) {
            if (componentY + component.getHeight() > contentY && componentY < panelY + panelHeight
                    && mouseY >= contentY && mouseY < panelY + panelHeight) {
                // The first visible component that reports the click consumes it, so earlier-added
                // components take priority.
                if (component.mouseClicked(componentX, componentY, contentWidth, mouseX, mouseY, button)) {
                    return true;
                }
            }
            componentY += component.getHeight() + 4;
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (maxScrollOffset > 0) {
            // Each wheel step moves 20 pixels, and the offset is then kept within 0 to
            // maxScrollOffset.
            scrollOffset -= (int) (delta * 20);
            scrollOffset = Math.max(0, Math.min(maxScrollOffset, scrollOffset));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Forward drag to components
        int componentY = contentY + CONTENT_PADDING - scrollOffset;
        int componentX = panelX + CONTENT_PADDING;
        int contentWidth = getContentWidth();

        for (UIComponent component : components) {
            if (componentY + component.getHeight() > contentY && componentY < panelY + panelHeight) {
                if (component.mouseDragged(componentX, componentY, contentWidth, mouseX, mouseY, button, dragX, dragY)) {
                    return true;
                }
            }
            componentY += component.getHeight() + 4;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Forward release to components
        int componentY = contentY + CONTENT_PADDING - scrollOffset;
        int componentX = panelX + CONTENT_PADDING;
        int contentWidth = getContentWidth();

        for (UIComponent component : components) {
            if (componentY + component.getHeight() > contentY && componentY < panelY + panelHeight) {
                if (component.mouseReleased(componentX, componentY, contentWidth, mouseX, mouseY, button)) {
                    return true;
                }
            }
            componentY += component.getHeight() + 4;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Checks if the mouse is over the back button.
     */
    protected boolean isOverBackButton(double mouseX, double mouseY) {
        int backBtnX = panelX + CONTENT_PADDING;
        int backBtnY = panelY + 10;
        // The 60-pixel-wide hit box covers both the 16-pixel icon and the "Back" label drawn 20
        // pixels to its right. Its top, panelY + 10, must match headerY in renderHeader.
        return mouseX >= backBtnX && mouseX < backBtnX + 60 && mouseY >= backBtnY && mouseY < backBtnY + 16;
    }

    /**
     * Checks if the mouse is over the close button.
     */
    protected boolean isOverCloseButton(double mouseX, double mouseY) {
        int closeBtnX = panelX + panelWidth - CONTENT_PADDING - 16;
        int closeBtnY = panelY + 10;
        // This 16-by-16 box must match where renderHeader draws the close icon.
        return mouseX >= closeBtnX && mouseX < closeBtnX + 16 && mouseY >= closeBtnY && mouseY < closeBtnY + 16;
    }

    /**
     * Navigates back to the last screen.
     */
    protected void navigateBack() {
        this.f_96541_.m_91152_(lastScreen);
    }

    /**
     * Navigates to the given screen.
     */
    protected void navigateTo(Screen screen) {
        this.f_96541_.m_91152_(screen);
    }

    @Override
    public void m_7379_() {
        // This goes to the same screen as navigateBack, so closing a screen that has a back button
        // returns to lastScreen.
        this.f_96541_.m_91152_(lastScreen);
    }

    /**
     * Enables scissor test for clipping.
     */
    protected void enableScissor(int x, int y, int width, int height) {
        // The scissor box's lower edge is measured up from f_96544_, and every value is multiplied
        // by the m_85449_ factor. For example, with f_96544_ 240, y 30, height 210 and a factor of
        // 2, scissorY is (240 - 30 - 210) * 2 = 0 and scissorHeight is 420.
        double scale = Minecraft.m_91087_().m_91268_().m_85449_();
        int scissorX = (int) (x * scale);
        int scissorY = (int) ((this.f_96544_ - y - height) * scale);
        int scissorWidth = (int) (width * scale);
        int scissorHeight = (int) (height * scale);

        RenderSystem.m_69488_(scissorX, scissorY, scissorWidth, scissorHeight);
    }

    /**
     * Disables scissor test.
     */
    protected void disableScissor() {
        RenderSystem.m_69471_();
    }
}
