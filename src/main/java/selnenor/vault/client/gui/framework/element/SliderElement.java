package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.spi.AbstractSpatialElement;
import selnenor.vault.client.gui.framework.element.spi.IGuiEventElement;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;

/**
 * A horizontal slider over the range 0 to 1. The handle sits where the getter's value puts it;
 * pressing on the slider, or dragging the handle, moves the value to the pointer and hands it to
 * the setter. The label is drawn across the slider, followed by the value in percent unless that
 * is hidden.
 */
public class SliderElement extends AbstractSpatialElement<SliderElement> implements IRenderedElement, IGuiEventElement {

    private static final int HANDLE_WIDTH = 8;
    private static final int LABEL_HEIGHT = 9;

    protected final Supplier<Component> label;
    protected final Supplier<Float> getter;
    protected final Consumer<Float> setter;
    protected final LabelTextStyle labelTextStyle;
    protected boolean visible;
    protected boolean hidePercentage;
    private boolean dragging;
    private boolean hovered;

    public SliderElement(ISpatial spatial, Supplier<Component> label, Supplier<Float> getter, Consumer<Float> setter) {
        super(spatial);
        this.label = label;
        this.getter = getter;
        this.setter = setter;
        this.labelTextStyle = LabelTextStyle.shadowFromTextColor().center().build();
        this.visible = true;
    }

    /**
     * Leaves the percentage off the label, for labels that show the value themselves.
     */
    public SliderElement hidePercentage(boolean hidePercentage) {
        this.hidePercentage = hidePercentage;
        return this;
    }

    /**
     * The value now, kept inside 0 to 1.
     */
    public float getValue() {
        Float value = this.getter.get();
        return value == null ? 0.0F : Mth.m_14036_(value, 0.0F, 1.0F);
    }

    /**
     * Sets the value (kept inside 0 to 1) through the setter.
     */
    public void setValue(float value) {
        this.setter.accept(Mth.m_14036_(value, 0.0F, 1.0F));
    }

    public boolean isDragging() {
        return this.dragging;
    }

    /**
     * The value the pointer's x stands for: 0 with the handle's centre at the left end of its
     * track, 1 at the right end.
     */
    protected float valueAt(double mouseX) {
        int track = this.worldSpatial.width() - HANDLE_WIDTH;
        if (track <= 0) {
            return 0.0F;
        }
        return (float) ((mouseX - this.worldSpatial.x() - HANDLE_WIDTH / 2.0) / track);
    }

    /**
     * The label as drawn now.
     */
    public Component getLabel() {
        Component text = this.label.get();
        if (this.hidePercentage) {
            return text;
        }
        return text.m_6881_().m_130946_(": " + Math.round(this.getValue() * 100.0F) + "%");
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
        this.hovered = this.containsMouse(mouseX, mouseY);
        int x = this.worldSpatial.x();
        int y = this.worldSpatial.y();
        int z = this.worldSpatial.z();
        int width = this.worldSpatial.width();
        int height = this.worldSpatial.height();
        renderer.render(ScreenTextures.SLIDER_BACKGROUND, poseStack, x, y, z, width, height);
        int handleX = x + Math.round(this.getValue() * (width - HANDLE_WIDTH));
        TextureAtlasRegion handle = this.hovered || this.dragging ? ScreenTextures.SLIDER_HOVER : ScreenTextures.SLIDER;
        renderer.render(handle, poseStack, handleX, y, z + 1, HANDLE_WIDTH, height);
        int labelY = y + (height - LABEL_HEIGHT) / 2 + 1;
        this.labelTextStyle.textBorder().render(renderer, poseStack, this.getLabel(), this.labelTextStyle.textWrap(), this.labelTextStyle.textAlign(), x, labelY, z + 2, width);
    }

    @Override
    public boolean onMouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return false;
        }
        this.dragging = true;
        this.setValue(this.valueAt(mouseX));
        this.playDownSound(Minecraft.m_91087_().m_91106_());
        return true;
    }

    /**
     * While the handle is held it follows the pointer, even outside the slider.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (!this.isEnabled() || !this.dragging) {
            return false;
        }
        this.setValue(this.valueAt(mouseX));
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

}
