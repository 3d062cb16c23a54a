/*
 * Draws a clickable palette with a full-width Default bar above a 4x4 grid of dye swatches, and
 * reports the choice as an index: -1 for Default and 0-15 for a grid cell. Rendering, clicks and
 * tooltips all call getColorIndexAtMouse, which repeats the layout math of render so that hit
 * areas match the drawn cells. Render stores that result in hoveredIndex before the slot painters
 * read it. Every render, click and tooltip call fetches discoveredColorsSupplier again, and a null
 * set there unlocks every cell. The static size getters compute the element's footprint from the
 * same constants without needing an instance.
 */
package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.element.spi.AbstractSpatialElement;
import selnenor.vault.client.gui.framework.element.spi.IGuiEventElement;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.render.TooltipDirection;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.render.spi.ITooltipRenderFunction;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.util.DyeColor;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.sounds.SoundEvents;

import org.jetbrains.annotations.NotNull;

/**
 * A color palette element that displays a 4x4 grid of dye colors.
 * Includes a "Default" option at the top for no color selection.
 */
public class ColorPaletteElement extends AbstractSpatialElement<ColorPaletteElement> implements IRenderedElement, IGuiEventElement {
    /**
     * All sizes are in pixels. One grid step is CELL_SIZE + CELL_PADDING = 18, so four columns
     * cover 72 px and the Default bar is 72 - 2 = 70 px wide.
     */
    private static final int GRID_SIZE = 4;
    private static final int CELL_SIZE = 16;
    private static final int CELL_PADDING = 2;
    private static final int BORDER_WIDTH = 1;

    private boolean visible = true;
    private int selectedColorIndex = -1; // -1 = Default
    
    /**
     * Receives the new index after each accepted click; setSelectedColorIndex does not call it.
     */
    private final Consumer<Integer> onColorSelected;
    /**
     * May return null, which every caller treats as all grid cells unlocked; otherwise a cell can
     * be clicked and drawn in full color only if its index is in the set.
     */
    private final Supplier<Set<Integer>> discoveredColorsSupplier;
    /**
     * Expected to give a 24-bit RGB value: the Default bar forces full alpha onto it and reads its
     * three low bytes to pick a text color.
     */
    private Supplier<Integer> defaultColorSupplier = () -> 0x555555; // Dark gray default
    
    /**
     * Rewritten on every render, so it holds the position from the last frame; clicks compute
     * their own index.
     */
    private int hoveredIndex = -2; // -1 = default, -2 = not hovering, 0-15 = color

    public ColorPaletteElement(ISpatial spatial, Consumer<Integer> onColorSelected, 
                               Supplier<Set<Integer>> discoveredColorsSupplier) {
        super(spatial);
        this.onColorSelected = onColorSelected;
        this.discoveredColorsSupplier = discoveredColorsSupplier;
    }

    /**
     * No range check is made. A value outside -1..15 matches no slot, so nothing is outlined as
     * selected, and onColorSelected is not fired.
     */
    public ColorPaletteElement setSelectedColorIndex(int index) {
        this.selectedColorIndex = index;
        return this;
    }

    public ColorPaletteElement setDefaultColorSupplier(Supplier<Integer> supplier) {
        this.defaultColorSupplier = supplier;
        return this;
    }

    public int getSelectedColorIndex() {
        return selectedColorIndex;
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
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!this.isVisible() || !this.isEnabled()) {
            return false;
        }

        int clickedIndex = getColorIndexAtMouse(mouseX, mouseY);
        if (clickedIndex >= -1) { // Valid click (including default = -1)
            Set<Integer> discovered = this.discoveredColorsSupplier.get();
            // Default is always selectable; a grid cell needs a null discovered set or membership
            // in it. The button argument is never examined, so any mouse button selects.
            boolean canSelect = clickedIndex == -1 || discovered == null || discovered.contains(clickedIndex);
            
            if (canSelect) {
                this.selectedColorIndex = clickedIndex;
                this.onColorSelected.accept(clickedIndex);
                this.playClickSound();
                return true;
            }
        }

        // Locked cells and the gaps between cells end up here: the click counts as handled
        // whenever it lies inside the element's bounds, but the selection stays unchanged.
        return this.containsMouse(mouseX, mouseY);
    }

    @Override
    public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        if (!this.isVisible()) {
            return;
        }

        // The backdrop starts one pixel outside the origin and one z level below the slots. It is
        // 72 + 2 + 2 = 76 px wide and 76 + 16 + 2 = 94 px tall, so it frames both the Default bar
        // and the grid.
        ISpatial ws = this.getWorldSpatial();
        int baseX = ws.x();
        int baseY = ws.y();
        int z = ws.z();

        // Draw background with border
        ScreenRenderers.getImmediate().renderColoredQuad(poseStack, 0xFF222222, 
            Spatials.positionXYZ(baseX - 1, baseY - 1, z - 1).size(
                GRID_SIZE * (CELL_SIZE + CELL_PADDING) + CELL_PADDING + 2, 
                GRID_SIZE * (CELL_SIZE + CELL_PADDING) + CELL_PADDING + 2 + CELL_SIZE + 2));

        // Fetched once per frame and shared by the Default bar and all 16 cell calls. hoveredIndex
        // is refreshed right after, before any slot is painted, because the border colors depend
        // on it.
        Set<Integer> discovered = this.discoveredColorsSupplier.get();
        
        // Update hovered index
        this.hoveredIndex = getColorIndexAtMouse(mouseX, mouseY);

        // Render Default option (spans full width above grid)
        int defaultY = baseY + CELL_PADDING;
        int defaultHeight = CELL_SIZE;
        int defaultX = baseX + CELL_PADDING;
        // 4 * 18 - 2 = 70 px, so the bar's right edge lines up with the right edge of the last
        // grid column at baseX + 72.
        int defaultWidth = GRID_SIZE * (CELL_SIZE + CELL_PADDING) - CELL_PADDING;
        
        renderDefaultSlot(poseStack, defaultX, defaultY, defaultWidth, z, discovered);

        // Render 4x4 color grid
        int gridStartY = defaultY + defaultHeight + CELL_PADDING + 2;
        for (int row = 0; row < GRID_SIZE; row++) {
            for (int col = 0; col < GRID_SIZE; col++) {
                int index = row * GRID_SIZE + col;
                // The cell origin for row r and column c is (baseX + 2 + 18c, baseY + 22 + 18r).
                // Index 5 (row 1, column 1) sits at (baseX + 20, baseY + 40). getColorIndexAtMouse
                // must keep this same math.
                int cellX = baseX + CELL_PADDING + col * (CELL_SIZE + CELL_PADDING);
                int cellY = gridStartY + row * (CELL_SIZE + CELL_PADDING);
                
                renderColorCell(poseStack, index, cellX, cellY, z, discovered);
            }
        }
    }

    /**
     * Paints the bar in three layers: a border quad one pixel larger on every side at z, then the
     * fill at z + 1 covering all but that one-pixel frame, then the label. Selected takes priority
     * over hovered when choosing the border color.
     */
    private void renderDefaultSlot(PoseStack poseStack, int x, int y, int width, int z, Set<Integer> discovered) {
        boolean isSelected = selectedColorIndex == -1;
        boolean isHovered = hoveredIndex == -1;

        // Border color
        int borderColor;
        if (isSelected) {
            borderColor = 0xFFFFFFFF;
        } else if (isHovered) {
            borderColor = 0xFFAAAAAA;
        } else {
            borderColor = 0xFF444444;
        }

        // Draw border
        ScreenRenderers.getImmediate().renderColoredQuad(poseStack, borderColor, 
            Spatials.positionXYZ(x - BORDER_WIDTH, y - BORDER_WIDTH, z).size(width + BORDER_WIDTH * 2, CELL_SIZE + BORDER_WIDTH * 2));

        // Get default color and apply alpha
        int defaultColor = this.defaultColorSupplier.get();
        int colorWithAlpha = 0xFF000000 | defaultColor;

        // Draw filled background with default color
        ScreenRenderers.getImmediate().renderColoredQuad(poseStack, colorWithAlpha, 
            Spatials.positionXYZ(x, y, z + 1).size(width, CELL_SIZE));

        // Draw "Default" text centered
        Font font = Minecraft.m_91087_().f_91062_;
        String text = "Default";
        int textWidth = font.m_92895_(text);
        // Centers the label horizontally; y + 4 puts it four pixels down inside the 16 px bar.
        int textX = x + (width - textWidth) / 2;
        int textY = y + 4;
        
        // Choose text color based on background brightness
        int brightness = ((defaultColor >> 16) & 0xFF) + ((defaultColor >> 8) & 0xFF) + (defaultColor & 0xFF);
        // The channel sum runs from 0 to 765, and above 380 the bar counts as light and gets dark
        // text. With the 0x555555 default the sum is 85 * 3 = 255, so the label is white, or
        // yellow when selected.
        int textColor = brightness > 380 ? 0xFF222222 : 0xFFFFFFFF;
        
        if (isSelected) {
            textColor = brightness > 380 ? 0xFF886600 : 0xFFFFFF00;
        }

        font.m_92883_(poseStack, text, textX, textY, textColor);
    }

    /**
     * Uses the same border, fill and z layering as the Default bar. A locked cell gets a dimmed
     * fill and a small glyph on top, and never shows the hover border.
     */
    private void renderColorCell(PoseStack poseStack, int index, int x, int y, int z, Set<Integer> discovered) {
        boolean isDiscovered = discovered == null || discovered.contains(index);
        boolean isSelected = selectedColorIndex == index;
        boolean isHovered = hoveredIndex == index;

        int color = DyeColor.getColorByIndex(index);
        
        // Border color
        int borderColor;
        if (isSelected) {
            borderColor = 0xFFFFFFFF;
        } else if (isHovered && isDiscovered) {
            borderColor = 0xFFAAAAAA;
        } else {
            borderColor = 0xFF444444;
        }

        // Draw border
        ScreenRenderers.getImmediate().renderColoredQuad(poseStack, borderColor, 
            Spatials.positionXYZ(x - BORDER_WIDTH, y - BORDER_WIDTH, z).size(CELL_SIZE + BORDER_WIDTH * 2, CELL_SIZE + BORDER_WIDTH * 2));

        // Draw color fill
        int displayColor;
        if (isDiscovered) {
            displayColor = 0xFF000000 | color;
        } else {
            // Grayed out
            int r = (color >> 16) & 0xFF;
            int g = (color >> 8) & 0xFF;
            int b = color & 0xFF;
            // Locked cells become a gray at half the integer channel average. For 0xFF0000: (255 +
            // 0 + 0) / 3 = 85, halved to 42, giving 0x2A2A2A.
            int gray = (r + g + b) / 3;
            gray = gray / 2;
            displayColor = 0xFF000000 | (gray << 16) | (gray << 8) | gray;
        }

        ScreenRenderers.getImmediate().renderColoredQuad(poseStack, displayColor, 
            Spatials.positionXYZ(x, y, z + 1).size(CELL_SIZE, CELL_SIZE));

        // Draw lock icon for undiscovered
        if (!isDiscovered) {
            // The glyph is three quads at z + 2 and z + 3 so they sit over the fill: a 4x6 black
            // block at (x + 6, y + 5), a 2x3 gray block at (x + 7, y + 6) and a 4x1 gray bar at (x
            // + 6, y + 8).
            ScreenRenderers.getImmediate().renderColoredQuad(poseStack, 0xFF000000, 
                Spatials.positionXYZ(x + CELL_SIZE / 2 - 2, y + CELL_SIZE / 2 - 3, z + 2).size(4, 6));
            ScreenRenderers.getImmediate().renderColoredQuad(poseStack, 0xFF888888, 
                Spatials.positionXYZ(x + CELL_SIZE / 2 - 1, y + CELL_SIZE / 2 - 2, z + 3).size(2, 3));
            ScreenRenderers.getImmediate().renderColoredQuad(poseStack, 0xFF888888, 
                Spatials.positionXYZ(x + CELL_SIZE / 2 - 2, y + CELL_SIZE / 2, z + 3).size(4, 1));
        }
    }

    /**
     * Returns -1 for the Default bar, 0-15 for a cell, and -2 for anything else, including the 2
     * px gaps. Ranges are half-open, so a point on a cell's right or bottom edge falls into the
     * gap. Example: an offset of (25, 45) from the origin misses the bar, lands in column 1 (20 to
     * 35) and row 1 (40 to 55), and returns 5.
     */
    private int getColorIndexAtMouse(double mouseX, double mouseY) {
        ISpatial ws = this.getWorldSpatial();
        int baseX = ws.x() + CELL_PADDING;
        int baseY = ws.y() + CELL_PADDING;

        // Check Default slot first
        int defaultWidth = GRID_SIZE * (CELL_SIZE + CELL_PADDING) - CELL_PADDING;
        if (mouseX >= baseX && mouseX < baseX + defaultWidth &&
            mouseY >= baseY && mouseY < baseY + CELL_SIZE) {
            return -1;
        }

        // Check color grid
        int gridStartY = baseY + CELL_SIZE + CELL_PADDING + 2;
        for (int row = 0; row < GRID_SIZE; row++) {
            for (int col = 0; col < GRID_SIZE; col++) {
                // Uses ws.x() rather than baseX, because baseX here already includes the padding.
                int cellX = ws.x() + CELL_PADDING + col * (CELL_SIZE + CELL_PADDING);
                int cellY = gridStartY + row * (CELL_SIZE + CELL_PADDING);

                if (mouseX >= cellX && mouseX < cellX + CELL_SIZE &&
                    mouseY >= cellY && mouseY < cellY + CELL_SIZE) {
                    return row * GRID_SIZE + col;
                }
            }
        }

        return -2; // Not hovering any cell
    }

    /**
     * The returned function runs the hit test again at the tooltip's mouse position. Over the bar
     * it draws "Default"; over a cell it draws the dye name, with " (Locked)" appended when
     * undiscovered. Elsewhere, or for an index at or beyond DyeColor.getCount(), it draws nothing
     * and returns false.
     */
    public ITooltipRenderFunction getTooltip() {
        return (tooltipRenderer, poseStack, mouseX, mouseY, tooltipFlag) -> {
            int index = getColorIndexAtMouse(mouseX, mouseY);
            
            if (index == -1) {
                tooltipRenderer.renderTooltip(poseStack, new TextComponent("Default"), 
                    mouseX, mouseY, TooltipDirection.LEFT);
                return true;
            } else if (index >= 0 && index < DyeColor.getCount()) {
                Set<Integer> discovered = this.discoveredColorsSupplier.get();
                boolean isDiscovered = discovered == null || discovered.contains(index);
                
                String name = DyeColor.getNameByIndex(index);
                if (!isDiscovered) {
                    name = name + " (Locked)";
                }
                
                tooltipRenderer.renderTooltip(poseStack, new TextComponent(name), 
                    mouseX, mouseY, TooltipDirection.LEFT);
                return true;
            }

            return false;
        };
    }

    /**
     * Called only after an accepted click, never for locked cells or from setSelectedColorIndex.
     */
    private void playClickSound() {
        Minecraft.m_91087_().m_91106_().m_120367_(
            SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0f));
    }

    /**
     * Default bar 16 + gap 4 + grid 70 + bottom margin 4 = 94 px, the same as the drawn backdrop
     * height.
     */
    public static int getTotalHeight() {
        return CELL_SIZE + CELL_PADDING + 2 + GRID_SIZE * (CELL_SIZE + CELL_PADDING) 
               - CELL_PADDING + CELL_PADDING + 2;
    }

    /**
     * 70 px of cells plus 2 px padding on each side gives 74 px.
     */
    public static int getTotalWidth() {
        return GRID_SIZE * (CELL_SIZE + CELL_PADDING) - CELL_PADDING + CELL_PADDING * 2;
    }
}
