/*
 * Shows a left column of named tabs beside a centred panel whose body lists the selected tab's
 * components, stacked and scrollable. Each Tab keeps a builder Runnable; rebuilding clears the
 * tab's list and runs the builder, whose addComponent calls append to the tab that
 * selectedTabIndex points at, so the builder only fills the right tab while that index is set.
 * m_7856_ must run first: it computes every position, then clears the tabs, calls buildTabs and
 * rebuilds the selected one. Rendering, tooltips, clicks, drags, releases and calculateMaxScroll
 * all repeat one layout walk, stacking each component below the last with a 4 pixel gap, so a
 * change to that walk has to be made in all six.
 */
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
 * Abstract base class for tabbed screen UIs.
 * Manages tabs, components, scrolling, and the overall layout.
 *
 * Subclasses need to:
 * 1. Override {@link #buildTabs()} to define tabs
 * 2. Call {@link #addTab(String, Runnable)} for each tab
 * 3. In the tab builder, add components via {@link #addComponent(UIComponent)}
 */
public abstract class TabbedScreen extends Screen {

    // Panel dimensions
    protected static final int TAB_WIDTH = 100;
    protected static final int TAB_HEIGHT = 28;
    /**
     * Tabs are spaced TAB_HEIGHT + TAB_GAP = 30 pixels apart; renderTabs and isOverTab both use
     * this pitch, so drawn tabs and hit boxes line up.
     */
    protected static final int TAB_GAP = 2;
    protected static final int HEADER_HEIGHT = 30;
    protected static final int CONTENT_PADDING = 12;

    protected final Screen lastScreen;
    protected int panelWidth = 280;
    protected int panelHeight = 400;
    /**
     * Keeps the constructor's height so each m_7856_ run clamps from it rather than from a height
     * shrunk on an earlier run.
     */
    private int requestedPanelHeight = 400;
    protected int panelX, panelY;
    /**
     * panelX - 96: an unselected tab, drawn 96 wide, ends exactly at the panel's left edge, while
     * the selected tab, drawn 100 wide, reaches 4 pixels under the panel.
     */
    protected int tabsX; // Left of main panel
    protected int contentY;

    /**
     * Kept between 0 and maxScrollOffset by the wheel handler and both rebuild methods; it shifts
     * every component up by this many pixels.
     */
    protected int scrollOffset = 0;
    protected int maxScrollOffset = 0;

    // Registered tabs
    protected final List<Tab> tabs = new ArrayList<>();
    /**
     * Not reset when m_7856_ runs again, so the same tab stays selected; each use checks it
     * against tabs.size(), and an index with no tab shows and handles no components.
     */
    protected int selectedTabIndex = 0;

    protected TabbedScreen(Component title, Screen lastScreen, int panelWidth, int panelHeight) {
        super(title);
        this.lastScreen = lastScreen;
        this.panelWidth = panelWidth;
        this.panelHeight = panelHeight;
        this.requestedPanelHeight = panelHeight;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        int verticalMargin = 40;
        int maxPanelHeight = this.f_96544_ - verticalMargin;
        // The clamp starts from the requested height each run, so panelHeight can grow again.
        // Example: with f_96544_ = 300 the panel is at most 260 tall, leaving 20 above and 20
        // below once centred.
        this.panelHeight = Math.min(this.requestedPanelHeight, maxPanelHeight);

        // Example: with f_96543_ = 480 and panelWidth 280, panelX = 100 and tabsX = 100 - 100 + 4
        // = 4.
        this.panelX = (this.f_96543_ - this.panelWidth) / 2;
        this.panelY = (this.f_96544_ - this.panelHeight) / 2;
        this.tabsX = this.panelX - TAB_WIDTH + 4;
        this.contentY = this.panelY + HEADER_HEIGHT;

        // Clear and rebuild tabs
        tabs.clear();
        // The list is cleared first so that running m_7856_ again does not append a second copy of
        // each tab.
        buildTabs();

        // Rebuild current tab
        rebuildSelectedTab();
    }

    /**
     * Override this to register tabs using {@link #addTab(String, Runnable)}.
     * The Runnable should call {@link #addComponent(UIComponent)} to add components.
     */
    protected abstract void buildTabs();

    protected void addTab(String name, Runnable componentBuilder) {
        tabs.add(new Tab(name, componentBuilder));
    }

    /**
     * Rebuilds the components for the current tab.
     * Call this after modifying data to refresh the display.
     */
    protected void rebuildSelectedTab() {
        if (selectedTabIndex >= 0 && selectedTabIndex < tabs.size()) {
            Tab tab = tabs.get(selectedTabIndex);
            // The builder appends through addComponent, so without this clear each rebuild would
            // double the list.
            tab.components.clear();
            tab.componentBuilder.run();
            // A new tab, or a full rebuild, starts at the top; refreshSelectedTab is the variant
            // that keeps the position.
            scrollOffset = 0;
            calculateMaxScroll();
        }
    }

    /**
     * Rebuilds the components for the current tab while preserving scroll position.
     * Call this after toggling settings to avoid scroll jumps.
     */
    protected void refreshSelectedTab() {
        if (selectedTabIndex >= 0 && selectedTabIndex < tabs.size()) {
            Tab tab = tabs.get(selectedTabIndex);
            tab.components.clear();
            tab.componentBuilder.run();
            calculateMaxScroll();
            // Preserve scroll but clamp to new max
            scrollOffset = Math.min(scrollOffset, maxScrollOffset);
        }
    }

    /**
     * Adds only to the selected tab; with no tabs registered the component is dropped.
     */
    protected void addComponent(UIComponent component) {
        if (selectedTabIndex >= 0 && selectedTabIndex < tabs.size()) {
            tabs.get(selectedTabIndex).components.add(component);
        }
    }

    protected void calculateMaxScroll() {
        if (selectedTabIndex >= 0 && selectedTabIndex < tabs.size()) {
            int totalHeight = 0;
            for (UIComponent component : tabs.get(selectedTabIndex).components) {
                // Each component counts its height plus the same 4 pixel gap that the render and
                // input walks advance by.
                totalHeight += component.getHeight() + 4;
            }
            // Account for content padding at top and bottom
            int visibleHeight = this.panelHeight - HEADER_HEIGHT - CONTENT_PADDING * 2;
            // Example: panelHeight 400 leaves 400 - 30 - 24 = 346 visible; components totalling
            // 500 give a maximum of 154, and anything up to 346 gives 0.
            this.maxScrollOffset = Math.max(0, totalHeight - visibleHeight);
        }
    }

    protected int getContentWidth() {
        // Example: a 280 wide panel gives components 280 - 24 = 256 pixels.
        return panelWidth - CONTENT_PADDING * 2;
    }

    // ===== Rendering =====

    @Override
    public void m_6305_(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        // Darken background
        UIColors.fillScreen(poseStack, this.f_96543_, this.f_96544_, UIColors.DIM_OVERLAY);

        // Draw tabs on the left
        renderTabs(poseStack, mouseX, mouseY);

        // Draw main panel
        UIColors.drawShadow(poseStack, panelX, panelY, panelWidth, panelHeight);
        // Drawn after the tabs, so the panel covers the 4 pixels the selected tab reaches into it;
        // that tab uses PANEL_BG too, so the two read as one shape.
        UIColors.drawRoundedRect(poseStack, panelX, panelY, panelWidth, panelHeight, 0, UIColors.PANEL_BG);

        // Draw header
        renderHeader(poseStack, mouseX, mouseY);

        // Draw content with scissoring
        enableScissor(panelX, contentY, panelWidth, panelHeight - HEADER_HEIGHT);
        // Only the area from contentY to the panel's bottom is drawn into, so components scrolled
        // under the header or past the bottom are cut off.
        renderComponents(poseStack, mouseX, mouseY);
        disableScissor();

        // Draw tooltips (outside scissor)
        renderTooltips(poseStack, mouseX, mouseY);
    }

    protected void renderTabs(PoseStack poseStack, int mouseX, int mouseY) {
        int y = panelY;

        for (int i = 0; i < tabs.size(); i++) {
            Tab tab = tabs.get(i);
            boolean selected = (i == selectedTabIndex);
            boolean hovered = isOverTab(i, mouseX, mouseY);

            int tabBg = selected ? UIColors.PANEL_BG : (hovered ? UIColors.CARD_HOVER : UIColors.CARD_BG);
            // Selected tabs are 100 wide, others 96 (the 4 is subtracted).
            int tabDrawWidth = selected ? TAB_WIDTH : TAB_WIDTH - 4; // Selected tab overlaps panel

            // Draw tab
            UIColors.drawRoundedRect(poseStack, tabsX, y, tabDrawWidth, TAB_HEIGHT, 0, tabBg);

            // Accent bar on left for selected
            if (selected) {
                UIColors.fill(poseStack, tabsX, y, 3, TAB_HEIGHT, UIColors.ACCENT);
            }

            // Text color
            int textColor = selected ? UIColors.TEXT_PRIMARY : (hovered ? UIColors.ACCENT_LIGHT : UIColors.TEXT_SECONDARY);
            int textX = tabsX + 10;
            // (28 - 8) / 2 = 10 centres text 8 pixels tall in the 28 pixel tab.
            int textY = y + (TAB_HEIGHT - 8) / 2;

            f_96547_.m_92883_(poseStack, tab.name, textX, textY, textColor);

            y += TAB_HEIGHT + TAB_GAP;
        }
    }

    protected void renderHeader(PoseStack poseStack, int mouseX, int mouseY) {
        int headerY = panelY + 10;

        // Back button
        int backBtnX = panelX + CONTENT_PADDING;
        boolean backHovered = isOverBackButton(mouseX, mouseY);
        int backColor = backHovered ? UIColors.ACCENT_LIGHT : UIColors.TEXT_SECONDARY;

        UIColors.drawIcon(poseStack, UIColors.IconType.BACK, backBtnX, headerY, 16, backColor);
        // The label starts 20 pixels right, past the 16 pixel icon; isOverBackButton's 60 pixel
        // wide box covers icon and label.
        f_96547_.m_92883_(poseStack, "Back", backBtnX + 20, headerY + 4, backColor);

        // Tab name centered
        String headerTitle = getHeaderTitle();
        int titleWidth = f_96547_.m_92895_(headerTitle);
        // Example: a 280 wide panel centres the title on panelX + 140, moving it left by half its
        // measured width.
        f_96547_.m_92883_(poseStack, headerTitle, panelX + panelWidth / 2 - titleWidth / 2, headerY + 4, UIColors.TEXT_PRIMARY);
    }

    /**
     * Override to provide custom header title.
     * Default returns the current tab's name.
     */
    protected String getHeaderTitle() {
        if (selectedTabIndex >= 0 && selectedTabIndex < tabs.size()) {
            return tabs.get(selectedTabIndex).name;
        }
        // Used when no tab matches selectedTabIndex, such as when buildTabs registered none.
        return this.f_96539_.getString();
    }

    protected void renderComponents(PoseStack poseStack, int mouseX, int mouseY) {
        if (selectedTabIndex < 0 || selectedTabIndex >= tabs.size()) return;

        // The first component sits CONTENT_PADDING below the header, moved up by the scroll
        // offset.
        int y = contentY + CONTENT_PADDING - scrollOffset;
        int x = panelX + CONTENT_PADDING;
        int width = getContentWidth();

        for (UIComponent component : tabs.get(selectedTabIndex).components) {
            // Only render if visible
            if (y + component.getHeight() > contentY && y < panelY + panelHeight) {
                component.render(poseStack, x, y, width, mouseX, mouseY, f_96547_);
            }
            // The position advances for hidden components too, keeping later ones where
            // calculateMaxScroll expects them.
            y += component.getHeight() + 4;
        }
    }

    protected void renderTooltips(PoseStack poseStack, int mouseX, int mouseY) {
        if (selectedTabIndex < 0 || selectedTabIndex >= tabs.size()) return;

        int y = contentY + CONTENT_PADDING - scrollOffset;
        int x = panelX + CONTENT_PADDING;
        int width = getContentWidth();

        for (UIComponent component : tabs.get(selectedTabIndex).components) {
            if (y + component.getHeight() > contentY && y < panelY + panelHeight) {
                var tooltip = component.getTooltip(x, y, width, mouseX, mouseY);
                if (tooltip != null && !tooltip.isEmpty()) {
                    // Tooltips open to the right of the panel; drawTooltip moves them left of x
                    // when they would pass f_96543_.
                    int tooltipX = panelX + panelWidth + 4; // Right of panel
                    // y - 4 is the tooltip's bottom edge, since drawTooltip draws upward, leaving
                    // its bottom 4 pixels above the component's top.
                    UIColors.drawTooltip(poseStack, f_96547_, tooltip, tooltipX, y - 4, this.f_96543_, this.f_96544_);
                    // The first visible component with a non-empty tooltip wins; later ones are
                    // not asked.
                    return; // Only one tooltip
                }
            }
            y += component.getHeight() + 4;
        }
    }

    // ===== Input Handling =====

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only button 0 is handled here; any other button goes straight to the superclass.
        if (button != 0) return super.m_6375_(mouseX, mouseY, button);

        // Check back button
        if (isOverBackButton(mouseX, mouseY)) {
            this.m_7379_();
            return true;
        }

        // Check tabs
        for (int i = 0; i < tabs.size(); i++) {
            if (isOverTab(i, mouseX, mouseY)) {
                // Clicking the tab already selected consumes the click without rebuilding, so its
                // scroll position is kept.
                if (i != selectedTabIndex) {
                    selectedTabIndex = i;
                    rebuildSelectedTab();
                }
                return true;
            }
        }

        // Check components
        if (selectedTabIndex >= 0 && selectedTabIndex < tabs.size()
                && mouseY >= contentY && mouseY < panelY + panelHeight) {
            int y = contentY + CONTENT_PADDING - scrollOffset;
            int x = panelX + CONTENT_PADDING;
            int width = getContentWidth();

            for (UIComponent component : tabs.get(selectedTabIndex).components) {
                if (y + component.getHeight() > contentY && y < panelY + panelHeight) {
                    // The first visible component that returns true consumes the click, and later
                    // ones get nothing.
                    if (component.mouseClicked(x, y, width, mouseX, mouseY, button)) {
                        return true;
                    }
                }
                y += component.getHeight() + 4;
            }
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (maxScrollOffset > 0) {
            // Example: delta 1.0 lowers the offset by 20 (toward the top); delta 0.5 lowers it by
            // 10, and the int cast truncates smaller steps.
            scrollOffset -= (int) (delta * 20);
            scrollOffset = Math.max(0, Math.min(maxScrollOffset, scrollOffset));
            // The wheel is consumed whenever content overflows, wherever the pointer is; otherwise
            // the superclass handles it.
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (selectedTabIndex >= 0 && selectedTabIndex < tabs.size()) {
            int y = contentY + CONTENT_PADDING - scrollOffset;
            int x = panelX + CONTENT_PADDING;
            int width = getContentWidth();

            for (UIComponent component : tabs.get(selectedTabIndex).components) {
                if (y + component.getHeight() > contentY && y < panelY + panelHeight) {
                    if (component.mouseDragged(x, y, width, mouseX, mouseY, button, dragX, dragY)) {
                        return true;
                    }
                }
                y += component.getHeight() + 4;
            }
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (selectedTabIndex >= 0 && selectedTabIndex < tabs.size()) {
            int y = contentY + CONTENT_PADDING - scrollOffset;
            int x = panelX + CONTENT_PADDING;
            int width = getContentWidth();

            for (UIComponent component : tabs.get(selectedTabIndex).components) {
                if (y + component.getHeight() > contentY && y < panelY + panelHeight) {
                    if (component.mouseReleased(x, y, width, mouseX, mouseY, button)) {
                        return true;
                    }
                }
                y += component.getHeight() + 4;
            }
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    // ===== Helpers =====

    protected boolean isOverTab(int index, double mouseX, double mouseY) {
        // Example: tab 2 spans panelY + 60 to panelY + 88; every tab is hit-tested at the full 100
        // width, whatever width it is drawn at.
        int y = panelY + index * (TAB_HEIGHT + TAB_GAP);
        return mouseX >= tabsX && mouseX < tabsX + TAB_WIDTH && mouseY >= y && mouseY < y + TAB_HEIGHT;
    }

    protected boolean isOverBackButton(double mouseX, double mouseY) {
        int backBtnX = panelX + CONTENT_PADDING;
        int backBtnY = panelY + 10;
        // The box runs 60 pixels right and 16 down from (panelX + 12, panelY + 10), the same
        // corner renderHeader draws the icon at.
        return mouseX >= backBtnX && mouseX < backBtnX + 60 && mouseY >= backBtnY && mouseY < backBtnY + 16;
    }

    @Override
    public void m_7379_() {
        this.f_96541_.m_91152_(lastScreen);
    }

    protected void enableScissor(int x, int y, int width, int height) {
        // Positions are in scaled GUI units, so each value is multiplied by the window scale to
        // get framebuffer pixels.
        double scale = Minecraft.m_91087_().m_91268_().m_85449_();
        int scissorX = (int)(x * scale);
        // The y origin is flipped to measure from the bottom edge. Example: f_96544_ 300, y 80,
        // height 220 at scale 2 gives y 0 and height 440.
        int scissorY = (int)((this.f_96544_ - y - height) * scale);
        int scissorWidth = (int)(width * scale);
        int scissorHeight = (int)(height * scale);
        RenderSystem.m_69488_(scissorX, scissorY, scissorWidth, scissorHeight);
    }

    protected void disableScissor() {
        RenderSystem.m_69471_();
    }

    // ===== Tab data class =====

    protected static class Tab {
        final String name;
        final Runnable componentBuilder;
        /**
         * Filled only by the builder during a rebuild; a tab's list keeps its components until
         * that tab is rebuilt again.
         */
        final List<UIComponent> components = new ArrayList<>();

        Tab(String name, Runnable componentBuilder) {
            this.name = name;
            this.componentBuilder = componentBuilder;
        }
    }
}
