/*
 * Edits a colour through hue, saturation and brightness floats. render draws a
 * saturation-brightness plane, a vertical hue bar, a swatch of the current colour and markers. The
 * mouse handlers turn pointer positions into new values and push the resulting colour through the
 * setter. The supplier is read only on the first render, to seed the values; later outside changes
 * arrive only through updateFromColor. Layout rectangles are stored in fields during render and
 * reused by the mouse handlers, so hit tests use whatever the last render stored.
 */
package selnenor.vault.client.gui.screen.custom.component;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Matrix4f;

import selnenor.vault.client.gui.screen.custom.UIColors;

import java.awt.Color;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Full HSB color picker component with saturation/brightness plane and hue bar.
 */
public class UIColorPicker implements UIComponent {

    private static final int HEIGHT = 100;
    private static final int RADIUS = 5;
    private static final int HUE_BAR_WIDTH = 16;
    private static final int PREVIEW_HEIGHT = 16;
    private static final int PADDING = 4;

    private final String label;
    private final Supplier<Color> getColor;
    private final Consumer<Color> setColor;
    private Supplier<List<Component>> tooltipSupplier;

    /**
     * These defaults stay in effect until the first render, or indefinitely if the supplier
     * returns null.
     */
    private float hue = 0;
    private float saturation = 1;
    private float brightness = 1;
    /**
     * Set after the first render reads the supplier, even when it returned null, so the supplier
     * is never asked again.
     */
    private boolean initialized = false;
    private boolean hueDragging = false;
    private boolean planeDragging = false;

    // Layout bounds (calculated during render)
    private int planeX, planeY, planeWidth, planeHeight;
    /**
     * Both rectangles are rewritten on every render and read by renderSelectors and the mouse
     * handlers, which ignore their own x, y and width arguments.
     */
    private int hueX, hueY, hueWidth, hueHeight;

    public UIColorPicker(String label, Supplier<Color> getColor, Consumer<Color> setColor) {
        this.label = label;
        this.getColor = getColor;
        this.setColor = setColor;
    }

    public UIColorPicker tooltip(Supplier<List<Component>> tooltipSupplier) {
        this.tooltipSupplier = tooltipSupplier;
        return this;
    }

    public UIColorPicker tooltip(Component tooltip) {
        this.tooltipSupplier = () -> List.of(tooltip);
        return this;
    }

    public UIColorPicker tooltip(String tooltip) {
        this.tooltipSupplier = () -> List.of(Component.m_130674_(tooltip));
        return this;
    }

    /**
     * Update the HSB values from an external color change.
     */
    public void updateFromColor(Color color) {
        if (color != null) {
            // Passing null makes RGBtoHSB allocate the result array. Alpha is dropped, and the
            // setter is not called, so this only moves the markers and swatch.
            float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
            this.hue = hsb[0];
            this.saturation = hsb[1];
            this.brightness = hsb[2];
        }
    }

    private void initFromCurrentColor() {
        Color color = getColor.get();
        if (color != null) {
            float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
            hue = hsb[0];
            saturation = hsb[1];
            brightness = hsb[2];
        }
        initialized = true;
    }

    private Color getColorFromHSB() {
        // new Color(int) ignores the top byte, so the returned colour is always opaque.
        return new Color(Color.HSBtoRGB(hue, saturation, brightness));
    }

    @Override
    public void render(PoseStack poseStack, int x, int y, int width, int mouseX, int mouseY, Font font) {
        if (!initialized) {
            initFromCurrentColor();
        }

        // Background
        UIColors.drawRoundedRect(poseStack, x, y, width, HEIGHT, RADIUS, 0xFF212121);

        // Label
        font.m_92883_(poseStack, label, x + 10, y + 6, 0xFFE8E8E8);

        // Calculate layout
        int contentY = y + 20;
        // With HEIGHT 100, the plane and bar are 100 - 20 - 16 - 8 = 56 pixels tall and start 20
        // pixels below the top, under the label.
        int contentHeight = HEIGHT - 20 - PREVIEW_HEIGHT - PADDING * 2;

        // The plane fills the width left over by the bar and three paddings: width 200 gives 200 -
        // 12 - 16 = 172 pixels. The bar sits one padding in from the right edge.
        planeWidth = width - PADDING * 3 - HUE_BAR_WIDTH;
        planeHeight = contentHeight;
        planeX = x + PADDING;
        planeY = contentY;

        hueWidth = HUE_BAR_WIDTH;
        hueHeight = contentHeight;
        hueX = x + width - PADDING - HUE_BAR_WIDTH;
        hueY = contentY;

        // Render saturation-brightness plane
        renderColorPlane(poseStack, planeX, planeY, planeWidth, planeHeight);

        // Render hue bar
        renderHueBar(poseStack, hueX, hueY, hueWidth, hueHeight);

        // Render color preview
        int previewY = y + HEIGHT - PREVIEW_HEIGHT - PADDING;
        Color currentColor = getColorFromHSB();
        // The swatch sits at y + 100 - 16 - 4 = y + 80, spanning the width less the two side
        // paddings; OR-ing in the top byte makes the packed value fully opaque.
        UIColors.fill(poseStack, x + PADDING, previewY, width - PADDING * 2, PREVIEW_HEIGHT, currentColor.getRGB() | 0xFF000000);

        // Render selector markers
        renderSelectors(poseStack);
    }

    private void renderColorPlane(PoseStack poseStack, int x, int y, int width, int height) {
        // Draw using vertex buffer for smooth gradient
        Matrix4f matrix = poseStack.m_85850_().m_85861_();

        RenderSystem.m_69478_();
        RenderSystem.m_69472_();
        RenderSystem.m_69453_();
        RenderSystem.m_157427_(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        // Draw saturation-brightness gradient
        int strips = 16;
        // Brightness falls from 1 at the top toward 0 at the bottom across 16 strips. Strip i
        // spans brightness 1 - i/16 down to 1 - (i+1)/16, with saturation 0 at its left corners
        // and 1 at its right corners.
        for (int i = 0; i < strips; i++) {
            float b1 = 1.0f - (float) i / strips;
            float b2 = 1.0f - (float) (i + 1) / strips;

            // Strip edges use integer division on i * height. With height 56, strips are 3 or 4
            // pixels tall, and each y2 equals the next strip's y1, so there are no gaps.
            int y1 = y + i * height / strips;
            int y2 = y + (i + 1) * height / strips;

            // Draw each horizontal strip with gradient from unsaturated to fully saturated hue
            int leftTop = Color.HSBtoRGB(hue, 0, b1) | 0xFF000000;
            int leftBot = Color.HSBtoRGB(hue, 0, b2) | 0xFF000000;
            int rightTop = Color.HSBtoRGB(hue, 1, b1) | 0xFF000000;
            int rightBot = Color.HSBtoRGB(hue, 1, b2) | 0xFF000000;

            // Corners are emitted top-left, bottom-left, bottom-right, top-right; renderHueBar
            // uses the same order.
            buffer.m_85982_(matrix, x, y1, 0).m_193479_(leftTop).m_5752_();
            buffer.m_85982_(matrix, x, y2, 0).m_193479_(leftBot).m_5752_();
            buffer.m_85982_(matrix, x + width, y2, 0).m_193479_(rightBot).m_5752_();
            buffer.m_85982_(matrix, x + width, y1, 0).m_193479_(rightTop).m_5752_();
        }

        tesselator.m_85914_();
        RenderSystem.m_69493_();
        RenderSystem.m_69461_();
    }

    private void renderHueBar(PoseStack poseStack, int x, int y, int width, int height) {
        Matrix4f matrix = poseStack.m_85850_().m_85861_();

        RenderSystem.m_69478_();
        RenderSystem.m_69472_();
        RenderSystem.m_69453_();
        RenderSystem.m_157427_(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        // Draw hue gradient (rainbow)
        int strips = 12;
        for (int i = 0; i < strips; i++) {
            // Hue runs from 1 at the top to 0 at the bottom, the same direction renderSelectors
            // and updateHueFromMouse use. Hues 1 and 0 give the same colour, so the bar starts and
            // ends on it.
            float h1 = 1.0f - (float) i / strips;
            float h2 = 1.0f - (float) (i + 1) / strips;

            int y1 = y + i * height / strips;
            int y2 = y + (i + 1) * height / strips;

            int colorTop = Color.HSBtoRGB(h1, 1, 1) | 0xFF000000;
            int colorBot = Color.HSBtoRGB(h2, 1, 1) | 0xFF000000;

            buffer.m_85982_(matrix, x, y1, 0).m_193479_(colorTop).m_5752_();
            buffer.m_85982_(matrix, x, y2, 0).m_193479_(colorBot).m_5752_();
            // The right corners repeat the left colours, so each strip varies only vertically.
            buffer.m_85982_(matrix, x + width, y2, 0).m_193479_(colorBot).m_5752_();
            buffer.m_85982_(matrix, x + width, y1, 0).m_193479_(colorTop).m_5752_();
        }

        tesselator.m_85914_();
        RenderSystem.m_69493_();
        RenderSystem.m_69461_();
    }

    private void renderSelectors(PoseStack poseStack) {
        // Hue selector (horizontal line)
        int hueSelY = hueY + (int) ((1.0f - hue) * hueHeight);
        // The 3-pixel dark band is drawn first so the 1-pixel light line lands on its centre row.
        UIColors.fill(poseStack, hueX - 1, hueSelY - 1, hueWidth + 2, 3, 0xFF000000);
        UIColors.fill(poseStack, hueX, hueSelY, hueWidth, 1, 0xFFFFFFFF);

        // Saturation-brightness selector (cross)
        int sbX = planeX + (int) (saturation * planeWidth);
        int sbY = planeY + (int) ((1.0f - brightness) * planeHeight);

        // Draw selector cross
        UIColors.fill(poseStack, sbX - 4, sbY - 1, 9, 3, 0xFF000000);
        UIColors.fill(poseStack, sbX - 1, sbY - 4, 3, 9, 0xFF000000);
        UIColors.fill(poseStack, sbX - 3, sbY, 7, 1, 0xFFFFFFFF);
        UIColors.fill(poseStack, sbX, sbY - 3, 1, 7, 0xFFFFFFFF);
    }

    @Override
    public boolean mouseClicked(int x, int y, int width, double mouseX, double mouseY, int button) {
        // Check hue bar
        if (UIColors.isInBounds(mouseX, mouseY, hueX, hueY, hueWidth, hueHeight)) {
            hueDragging = true;
            updateHueFromMouse(mouseY);
            return true;
        }

        // Check saturation-brightness plane
        if (UIColors.isInBounds(mouseX, mouseY, planeX, planeY, planeWidth, planeHeight)) {
            planeDragging = true;
            updatePlaneFromMouse(mouseX, mouseY);
            return true;
        }

        return false;
    }

    @Override
    public boolean mouseDragged(int x, int y, int width, double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Only the flags are checked, not the pointer position, so a drag keeps updating after the
        // mouse leaves the area.
        if (hueDragging) {
            updateHueFromMouse(mouseY);
            return true;
        }

        if (planeDragging) {
            updatePlaneFromMouse(mouseX, mouseY);
            return true;
        }

        return false;
    }

    @Override
    public boolean mouseReleased(int x, int y, int width, double mouseX, double mouseY, int button) {
        // Releasing any button clears both flags; the release reports handled only if a drag was
        // active.
        if (hueDragging || planeDragging) {
            hueDragging = false;
            planeDragging = false;
            return true;
        }
        return false;
    }

    private void updateHueFromMouse(double mouseY) {
        // With hueY 20 and height 56, a mouse at y 34 gives relY 0.25. The hue is one minus the
        // bounded value, matching the top-is-1 direction used when drawing.
        float relY = (float) (mouseY - hueY) / hueHeight;
        hue = 1.0f - Mth.m_14036_(relY, 0.0f, 1.0f);
        // Every update pushes a new Color through the setter, so a drag calls it once per drag
        // event.
        setColor.accept(getColorFromHSB());
    }

    private void updatePlaneFromMouse(double mouseX, double mouseY) {
        // Positions are relative to the stored plane rectangle; saturation grows to the right and
        // brightness shrinks downward, mirroring renderSelectors.
        float relX = (float) (mouseX - planeX) / planeWidth;
        float relY = (float) (mouseY - planeY) / planeHeight;

        saturation = Mth.m_14036_(relX, 0.0f, 1.0f);
        brightness = 1.0f - Mth.m_14036_(relY, 0.0f, 1.0f);
        setColor.accept(getColorFromHSB());
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    @Override
    public List<Component> getTooltip(int x, int y, int width, double mouseX, double mouseY) {
        // The tooltip appears anywhere over the whole 100-pixel component, not only over the plane
        // or bar.
        if (tooltipSupplier != null && UIColors.isInBounds(mouseX, mouseY, x, y, width, HEIGHT)) {
            return tooltipSupplier.get();
        }
        return null;
    }

    public Color getCurrentColor() {
        // Derived from the HSB fields, not the supplier, so it can differ from getColor until
        // updateFromColor is next called.
        return getColorFromHSB();
    }

    // Factory method
    public static UIColorPicker of(String label, Supplier<Color> getColor, Consumer<Color> setColor) {
        return new UIColorPicker(label, getColor, setColor);
    }
}
