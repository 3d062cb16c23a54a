/*
 * Draws a text component at its laid-out position, scaled by its style, taking the text anew from
 * a supplier before each draw when one is given. A label whose spatial has no width sizes itself:
 * set measures the text and writes the width and line height into the world spatial, and onLayout
 * calls set again after the base layout. Render divides the width by the scale so the text border
 * lays the text out in unscaled units.
 */
package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.element.spi.AbstractSpatialElement;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.IPosition;
import selnenor.vault.client.gui.framework.spatial.spi.ISize;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.client.gui.framework.text.TextBorder;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

/**
 * A line (or, with a wrapping style, a block) of text. Given only a position, or a spatial with
 * no width, it takes the width of its text and the height of one line, both scaled by the style.
 */
public class LabelElement<E extends LabelElement<E>> extends AbstractSpatialElement<E> implements IRenderedElement {

    protected final LabelTextStyle labelTextStyle;
    protected Component component;
    /**
     * When set, the text is asked of it again before each draw.
     */
    protected Supplier<Component> componentSupplier;
    protected boolean visible;

    public LabelElement(ISpatial spatial, Component component, LabelTextStyle.Builder labelTextStyle) {
        super(spatial);
        this.labelTextStyle = labelTextStyle.build();
        this.visible = true;
        this.set(component);
    }

    public LabelElement(IPosition position, Component component, LabelTextStyle.Builder labelTextStyle) {
        this(Spatials.positionXYZ(position), component, labelTextStyle);
    }

    public LabelElement(IPosition position, ISize size, Component component, LabelTextStyle.Builder labelTextStyle) {
        this(Spatials.positionXYZ(position).size(size), component, labelTextStyle);
    }

    public LabelElement(IPosition position, Supplier<Component> component, LabelTextStyle.Builder labelTextStyle) {
        // The supplier is read once here so the label has a size before its first draw; render
        // reads it again each frame.
        this(position, component.get(), labelTextStyle);
        this.componentSupplier = component;
    }

    public LabelElement(IPosition position, ISize size, Supplier<Component> component, LabelTextStyle.Builder labelTextStyle) {
        this(position, size, component.get(), labelTextStyle);
        this.componentSupplier = component;
    }

    private boolean fitsText() {
        return this.spatial.width() <= 0;
    }

    /**
     * Changes the text; a label sized by its text takes the new text's width.
     */
    public void set(Component component) {
        this.component = component;
        // Measures when the label is sized by its text, or when the world spatial has no width
        // yet; otherwise a fixed width is kept.
        if (this.fitsText() || this.worldSpatial.width() <= 0) {
            // Width is the font's width of the text times the scale, rounded up; for example, text
            // 40 px wide at scale 1.5 gives ceil(60.0) = 60.
            int width = (int) Math.ceil(TextBorder.DEFAULT_FONT.get().m_92852_(component) * this.labelTextStyle.textScale());
            int height = (int) Math.ceil(TextBorder.DEFAULT_FONT.get().f_92710_ * this.labelTextStyle.textScale());
            // A height given in the spatial wins over the scaled line height.
            this.worldSpatial.size(width, this.spatial.height() > 0 ? this.spatial.height() : height);
        }
    }

    public Component get() {
        return this.component;
    }

    public LabelTextStyle getTextStyle() {
        return this.labelTextStyle;
    }

    @Override
    public void onLayout(selnenor.vault.client.gui.framework.spatial.spi.ISize screen, ISpatial gui, ISpatial parent) {
        super.onLayout(screen, gui, parent);
        if (this.fitsText()) {
            // Runs after the base layout so that the measured text size is written into the world
            // spatial again.
            this.set(this.component);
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
        if (this.componentSupplier != null) {
            // Each new text is measured again through set, so a label sized by its text follows
            // changes in length.
            this.set(this.componentSupplier.get());
        }
        if (this.component == null) {
            return;
        }
        float scale = this.labelTextStyle.textScale();
        poseStack.m_85836_();
        // Depth is left at 0 here and passed to the text border as the element's z instead.
        poseStack.m_85837_(this.worldSpatial.x(), this.worldSpatial.y(), 0.0);
        poseStack.m_85841_(scale, scale, 1.0F);
        // The pose is scaled, so the width is given in unscaled units: 60 px at scale 1.5 becomes
        // 40.
        int width = (int) (this.worldSpatial.width() / scale);
        this.labelTextStyle.textBorder().render(renderer, poseStack, this.component, this.labelTextStyle.textWrap(), this.labelTextStyle.textAlign(), 0, 0, this.worldSpatial.z(), width);
        poseStack.m_85849_();
    }

}
