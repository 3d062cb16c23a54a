/*
 * Shows an HSB colour picker: a saturation/brightness plane, a vertical hue bar to its right and a
 * preview strip below. Presses and drags on the plane or bar rewrite the stored hue, saturation
 * and brightness, and each change is pushed to onColorChanged as an opaque Color. The sub-area
 * bounds are derived from the element's world spatial in the constructor and again on every
 * render, and the event methods use whatever was last computed. colorSupplier is read only once,
 * at construction; later outside changes arrive through updateFromColor, which does not call
 * onColorChanged back.
 */
package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.element.spi.AbstractSpatialElement;
import selnenor.vault.client.gui.framework.element.spi.IGuiEventElement;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

import java.awt.Color;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;

public class ColorPickerElement extends AbstractSpatialElement<ColorPickerElement> implements IRenderedElement, IGuiEventElement {
    private final Consumer<Color> onColorChanged;
    private final Supplier<Color> colorSupplier;
    /**
     * Set when a press lands in the hue bar or the plane, and cleared together by m_6348_; m_7979_
     * only changes the colour while one of them is set.
     */
    private boolean hueSliderDragging = false;
    private boolean colorPlaneDragging = false;

    // HSB values (0.0 - 1.0)
    private float hue = 0.0f;        // 0.0 = red, 0.33 = green, 0.66 = blue, 1.0 = red
    private float saturation = 1.0f; // 0.0 = white/gray, 1.0 = full color
    private float brightness = 1.0f; // 0.0 = black, 1.0 = full brightness

    /**
     * Fixed pixel sizes for the layout in updateSubElementBounds; the element needs at least 17
     * width and height, or the plane gets a negative size.
     */
    private final int HUE_BAR_WIDTH = 15;
    private final int PREVIEW_HEIGHT = 15;
    private final int PADDING = 2;

    public ColorPickerElement(ISpatial spatial, Supplier<Color> colorSupplier, Consumer<Color> onColorChanged) {
        super(spatial);
        this.colorSupplier = colorSupplier;
        this.onColorChanged = onColorChanged;
        // Bounds are built before anything else so the three sub-spatials are non-null before any
        // event or render uses them.
        this.updateSubElementBounds();
        // Initialize from current color
        this.updateHSBFromColor(colorSupplier.get());
    }

    private void updateHSBFromColor(Color color) {
        if (color == null) return;

        // Only red, green and blue are read, so any alpha in the supplied colour is dropped; a
        // null colour leaves the defaults, which give pure red.
        float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
        this.hue = hsb[0];
        this.saturation = hsb[1];
        this.brightness = hsb[2];
    }

    /**
     * Syncs the picker to an outside colour without firing onColorChanged, so the caller's own
     * value is not echoed back.
     */
    public void updateFromColor(Color color) {
        if (color == null) return;
        this.updateHSBFromColor(color);
    }

    private void updateSubElementBounds() {
        ISpatial mainSpatial = this.getWorldSpatial();
        int x = mainSpatial.x();
        int y = mainSpatial.y();
        int width = mainSpatial.width();
        int height = mainSpatial.height();
        int z = mainSpatial.z();

        // Color plane takes most of the space
        int colorPlaneWidth = width - HUE_BAR_WIDTH - PADDING;
        int colorPlaneHeight = height - PREVIEW_HEIGHT - PADDING;

        this.colorPlaneSpatial = Spatials
            .positionXYZ(x, y, z)
            .size(colorPlaneWidth, colorPlaneHeight);

        // Hue bar on the right
        this.hueSpatial = Spatials
            .positionXYZ(x + colorPlaneWidth + PADDING, y, z)
            .size(HUE_BAR_WIDTH, colorPlaneHeight);

        // Preview at the bottom
        this.previewSpatial = Spatials
            .positionXYZ(x, y + colorPlaneHeight + PADDING, z)
            .size(width, PREVIEW_HEIGHT);
    }

    private Color getColorFromHSB() {
        // The packed int from HSBtoRGB carries no alpha that Color(int) keeps, so the result is
        // always opaque.
        return new Color(Color.HSBtoRGB(hue, saturation, brightness));
    }

    private void updateColor() {
        this.onColorChanged.accept(this.getColorFromHSB());
    }

    private ISpatial colorPlaneSpatial;
    private ISpatial hueSpatial;
    private ISpatial previewSpatial;
    private boolean visible = true;

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean isVisible() {
        return this.visible;
    }

    @Override
    public boolean containsMouse(double mouseX, double mouseY) {
        ISpatial spatial = this.getWorldSpatial();
        // The whole element area is tested first; the sub-areas lie inside it, so the later checks
        // only add points while the last computed bounds stick out of the current spatial.
        if (mouseX >= spatial.x() && mouseX < spatial.x() + spatial.width() &&
                mouseY >= spatial.y() && mouseY < spatial.y() + spatial.height()) {
            return true;
        }

        return this.colorPlaneSpatial.contains(mouseX, mouseY) ||
               this.hueSpatial.contains(mouseX, mouseY) ||
               this.previewSpatial.contains(mouseX, mouseY);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int buttonIndex) {
        // Hidden or disabled pickers ignore the event so a drag cannot begin on them.
        if (!this.isVisible() || !this.isEnabled()) {
            return false;
        }

        // The bar is tested before the plane, and only one drag flag is set per press, which
        // decides what later m_7979_ calls edit.
        if (this.hueSpatial.contains(mouseX, mouseY)) {
            this.hueSliderDragging = true;
            this.updateHueFromMouse(mouseY);
            this.playClickSound();
            return true;
        }

        if (this.colorPlaneSpatial.contains(mouseX, mouseY)) {
            this.colorPlaneDragging = true;
            this.updateSaturationBrightnessFromMouse(mouseX, mouseY);
            this.playClickSound();
            return true;
        }

        // Points in the preview or the gaps start no drag and change nothing, but still count as
        // handled.
        return this.containsMouse(mouseX, mouseY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int buttonIndex) {
        // Both flags are cleared before returning, and the result is true whenever a drag ended,
        // even if the pointer has left the element.
        boolean wasDragging = this.hueSliderDragging || this.colorPlaneDragging;
        this.hueSliderDragging = false;
        this.colorPlaneDragging = false;
        if (wasDragging) {
            this.playClickSound();
            return true;
        }
        return this.containsMouse(mouseX, mouseY);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int buttonIndex, double dragX, double dragY) {
        if (this.hueSliderDragging) {
            this.updateHueFromMouse(mouseY);
            return true;
        }

        if (this.colorPlaneDragging) {
            this.updateSaturationBrightnessFromMouse(mouseX, mouseY);
            return true;
        }

        return false;
    }

    private void updateHueFromMouse(double mouseY) {
        // Example: bar at y=10 with height 63 and mouseY=41.5 gives relativeY 0.5 and hue 0.5; the
        // top edge gives hue 1 and the bottom gives 0, which are both red.
        float relativeY = (float) (mouseY - this.hueSpatial.y()) / this.hueSpatial.height();
        this.hue = 1.0f - Mth.m_14036_(relativeY, 0.0f, 1.0f); // Invert for top-to-bottom hue progression
        this.updateColor();
    }

    private void updateSaturationBrightnessFromMouse(double mouseX, double mouseY) {
        // Saturation grows from 0 at the plane's left edge to 1 at its right edge; brightness is 1
        // at the top and 0 at the bottom, matching renderColorPlane.
        float relativeX = (float) (mouseX - this.colorPlaneSpatial.x()) / this.colorPlaneSpatial.width();
        float relativeY = (float) (mouseY - this.colorPlaneSpatial.y()) / this.colorPlaneSpatial.height();

        this.saturation = Mth.m_14036_(relativeX, 0.0f, 1.0f);
        this.brightness = 1.0f - Mth.m_14036_(relativeY, 0.0f, 1.0f); // Invert Y for top-to-bottom brightness progression
        this.updateColor();
    }

    private void playClickSound() {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
    }

    @Override
    public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        if (!this.isVisible()) return;

        // Bounds are rebuilt every frame so a moved or resized element is drawn, and then
        // hit-tested, with its new layout.
        this.updateSubElementBounds();
        ISpatial borderSpatial = Spatials.copy(this.getWorldSpatial());
        // The grey quad covers the whole element first; the parts drawn next paint over it,
        // leaving grey only in the padding gaps.
        ScreenRenderers.getImmediate().renderColoredQuad(poseStack, 0xFF666666, borderSpatial);

        this.renderColorPlane(poseStack);
        this.renderHueBar(poseStack);
        this.renderColorPreview(poseStack);
        this.renderSelectors(poseStack);
    }

    /**
     * Draws one 1x1 quad per pixel with the current hue, so an 83x63 plane issues 5229 quads per
     * frame.
     */
    private void renderColorPlane(PoseStack poseStack) {
        int width = this.colorPlaneSpatial.width();
        int height = this.colorPlaneSpatial.height();

        // Create gradient from saturation (x-axis) and brightness (y-axis)
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // x runs to width-1, so the drawn saturation stops at (width-1)/width and never
                // reaches exactly 1.
                float s = (float) x / width;          // Saturation: left (0) to right (1)
                float b = 1.0f - (float) y / height;  // Brightness: top (1) to bottom (0)

                Color pixelColor = new Color(Color.HSBtoRGB(this.hue, s, b));

                ISpatial pixelSpatial = Spatials
                    .positionXYZ(colorPlaneSpatial.x() + x, colorPlaneSpatial.y() + y, colorPlaneSpatial.z())
                    .size(1, 1);

                ScreenRenderers.getImmediate().renderColoredQuad(poseStack, pixelColor.getRGB(), pixelSpatial);
            }
        }
    }

    private void renderHueBar(PoseStack poseStack) {
        int height = this.hueSpatial.height();

        // Create hue gradient from top to bottom (red -> magenta -> blue -> green -> yellow -> red)
        for (int y = 0; y < height; y++) {
            // The first row gets h=1 and the last row 1/height, so row y matches the hue that
            // updateHueFromMouse gives for that position.
            float h = 1.0f - (float) y / height; // Invert so top is red
            Color hueColor = new Color(Color.HSBtoRGB(h, 1.0f, 1.0f)); // Full saturation and brightness

            ISpatial barSegmentSpatial = Spatials
                .positionXYZ(hueSpatial.x(), hueSpatial.y() + y, hueSpatial.z())
                .size(hueSpatial.width(), 1);

            ScreenRenderers.getImmediate().renderColoredQuad(poseStack, hueColor.getRGB(), barSegmentSpatial);
        }
    }

    private void renderColorPreview(PoseStack poseStack) {
        Color currentColor = this.getColorFromHSB();

        ScreenRenderers.getImmediate().renderColoredQuad(poseStack, currentColor.getRGB(), this.previewSpatial);
    }

    private void renderSelectors(PoseStack poseStack) {
        // Hue selector (small horizontal line on hue bar)
        int hueY = this.hueSpatial.y() + (int) ((1.0f - this.hue) * this.hueSpatial.height());
        // The marker is 3 high, centred on hueY, and 2 pixels wider than the bar on each side; z+1
        // keeps it above the bar and the white inner quad one level higher still.
        ISpatial hueSelector = Spatials
            .positionXYZ(hueSpatial.x() - 2, hueY - 1, hueSpatial.z() + 1)
            .size(hueSpatial.width() + 4, 3);
        ScreenRenderers.getImmediate().renderColoredQuad(poseStack, Color.BLACK.getRGB(), hueSelector);
        ScreenRenderers.getImmediate().renderColoredQuad(poseStack, Color.WHITE.getRGB(),
            Spatials.positionXYZ(hueSelector.x() + 1, hueSelector.y() + 1, hueSelector.z() + 1)
            .size(hueSelector.width() - 2, hueSelector.height() - 2));

        // Color plane selector (crosshair)
        int sbX = this.colorPlaneSpatial.x() + (int) (this.saturation * this.colorPlaneSpatial.width());
        int sbY = this.colorPlaneSpatial.y() + (int) ((1.0f - this.brightness) * this.colorPlaneSpatial.height());

        // Draw crosshair
        ISpatial sbSelectorH = Spatials
            .positionXYZ(sbX - 2, sbY - 1, colorPlaneSpatial.z() + 1)
            .size(5, 3);
        ISpatial sbSelectorV = Spatials
            .positionXYZ(sbX - 1, sbY - 2, colorPlaneSpatial.z() + 1)
            .size(3, 5);

        ScreenRenderers.getImmediate().renderColoredQuad(poseStack, Color.BLACK.getRGB(), sbSelectorH);
        ScreenRenderers.getImmediate().renderColoredQuad(poseStack, Color.BLACK.getRGB(), sbSelectorV);
        ScreenRenderers.getImmediate().renderColoredQuad(poseStack, Color.WHITE.getRGB(),
            Spatials.positionXYZ(sbSelectorH.x() + 1, sbSelectorH.y() + 1, sbSelectorH.z() + 1)
            .size(sbSelectorH.width() - 2, sbSelectorH.height() - 2));
        ScreenRenderers.getImmediate().renderColoredQuad(poseStack, Color.WHITE.getRGB(),
            Spatials.positionXYZ(sbSelectorV.x() + 1, sbSelectorV.y() + 1, sbSelectorV.z() + 1)
            .size(sbSelectorV.width() - 2, sbSelectorV.height() - 2));
    }

    /**
     * Built from the stored HSB values and not from colorSupplier, so it shows the picker's own
     * state and is always opaque.
     */
    public Color getCurrentColor() {
        return this.getColorFromHSB();
    }
}
