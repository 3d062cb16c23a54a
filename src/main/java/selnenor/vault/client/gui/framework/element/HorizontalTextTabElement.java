/*
 * Draws a single row of text tabs with one tab selected, and changes the selection when the row is
 * clicked. The constructor works out each tab's x offset and width once, from the font result for
 * its label plus 10, and stores them in TabData. Rendering and click handling both read those
 * stored offsets, so the drawn tabs and the clickable areas always match. Every tab is 16 pixels
 * tall. A tab's onSelect callback runs only when the selection moves to that tab through a click
 * or through selectTabByIndex.
 */
package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.element.spi.AbstractSpatialElement;
import selnenor.vault.client.gui.framework.element.spi.IGuiEventElement;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.render.NineSlice;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

public class HorizontalTextTabElement<E extends HorizontalTextTabElement<E>>
        extends AbstractSpatialElement<E>
        implements IRenderedElement, IGuiEventElement {

    /**
     * Caller-supplied description of one tab: its label and the callback to run when the tab
     * becomes selected.
     */
    public record TabInfo(MutableComponent text, Runnable onSelect) {}
    /**
     * Internal copy of a TabInfo with its layout fixed at construction; offsetX is relative to the
     * element's left edge.
     */
    private record TabData(MutableComponent text, Runnable onSelect, int offsetX, int width) {}

    private LabelTextStyle textStyle = LabelTextStyle.defaultStyle().build();
    private final NineSlice.TextureRegion activeBackground;
    private final NineSlice.TextureRegion inactiveBackground;
    private final List<TabData> tabs = new ArrayList<>();
    /**
     * Stays -1 only when the element was built with no tabs.
     */
    private int selectedIndex = -1;
    private boolean visible = true;

    public HorizontalTextTabElement(
            ISpatial position,
            List<TabInfo> tabInfos,
            NineSlice.TextureRegion activeBackground,
            NineSlice.TextureRegion inactiveBackground) {
        // The size must be known before super runs, so a static helper repeats the constructor's
        // width sum; the two loops must stay in step.
        super(computeSize(position, tabInfos));

        this.activeBackground = activeBackground;
        this.inactiveBackground = inactiveBackground;

        Font font = Minecraft.m_91087_().f_91062_;
        int offsetX = 0;
        for (TabInfo info : tabInfos) {
            // For labels measuring 30 and 50, the widths are 40 and 60, the offsets are 0 and 40,
            // and the total is 100.
            int tabWidth = font.m_92852_(info.text) + 10;
            this.tabs.add(new TabData(info.text, info.onSelect, offsetX, tabWidth));
            offsetX += tabWidth;
        }

        // The first tab starts out selected without running its onSelect.
        if (!this.tabs.isEmpty()) {
            this.selectedIndex = 0;
        }
    }

    /**
     * Returns the given position with a height of 16 and a width equal to the sum of all tab
     * widths; an empty list gives width 0.
     */
    private static ISpatial computeSize(ISpatial position, List<TabInfo> tabInfos) {
        Font font = Minecraft.m_91087_().f_91062_;
        int totalWidth = 0;
        for (TabInfo tab : tabInfos) {
            totalWidth += font.m_92852_(tab.text) + 10; // text width plus horizontal padding
        }
        return Spatials.positionXY(position.x(), position.y())
                .size(totalWidth, 16);
    }

    public void setTextStyle(LabelTextStyle textStyle) {
        this.textStyle = textStyle;
    }

    public void selectTabByIndex(int index) {
        // Out-of-range indices and the index already selected are ignored, so onSelect never runs
        // twice in a row for the same tab.
        if (index >= 0 && index < this.tabs.size() && index != this.selectedIndex) {
            this.selectedIndex = index;
            this.tabs.get(index).onSelect.run();
        }
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean isVisible() {
        return this.visible;
    }

    @Override
    public void render(IElementRenderer renderer, @Nonnull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        if (!this.visible) return;

        ISpatial ws = this.getWorldSpatial();
        int baseX = ws.x();
        int baseY = ws.y();

        for (int i = 0; i < this.tabs.size(); i++) {
            TabData tab = this.tabs.get(i);

            boolean isSelected = (i == this.selectedIndex);

            // Each tab is pushed, translated to its own offset, and popped again, so translations
            // do not pile up across the loop.
            poseStack.m_85836_();
            poseStack.m_85837_(baseX + tab.offsetX, baseY, 0.0);

            NineSlice.TextureRegion bg = isSelected ? activeBackground : inactiveBackground;

            renderer.render(bg, poseStack, Spatials.size(tab.width, 16));

            // Selected tabs get one fixed ARGB text colour and all other tabs get another.
            int textColor = isSelected ? 0xFFFFAA00 : 0xFF3F3F3F;

            int textX = 5;
            int textY = 4;

            // Text starts 5 pixels in and 4 down, and its width is tab.width - 10, which matches
            // the 10 pixels of padding added to each tab's width.
            this.textStyle.textBorder().render(
                    renderer,
                    poseStack,
                    tab.text.m_6881_().m_130948_(Style.f_131099_.m_178520_(textColor)),
                    this.textStyle.textWrap(),
                    this.textStyle.textAlign(),
                    textX, textY, 1, tab.width - 10
            );

            poseStack.m_85849_();
        }
    }

    @Override
    public boolean onMouseClicked(double mouseX, double mouseY, int buttonIndex) {
        if (!this.visible || !this.isEnabled()) return false;

        ISpatial ws = this.getWorldSpatial();
        int baseX = ws.x();
        int baseY = ws.y();

        // Outside the 16-pixel band the click is not consumed; the top and bottom edges both count
        // as inside.
        if (mouseY < baseY || mouseY > baseY + 16) return false;

        for (int i = 0; i < this.tabs.size(); i++) {
            TabData tab = this.tabs.get(i);
            int tabStartX = baseX + tab.offsetX;
            int tabEndX = tabStartX + tab.width;

            // Tab ranges are end-exclusive. With offsets 0 and 40, a click at baseX + 40 hits the
            // second tab, not the first.
            if (mouseX >= tabStartX && mouseX < tabEndX) {
                if (i != this.selectedIndex) {
                    this.selectedIndex = i;
                    tab.onSelect.run();
                }
                // A click on the tab that is already selected is still consumed, but its callback
                // does not run.
                return true;
            }
        }

        return false;
    }
}
