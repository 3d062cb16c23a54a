package selnenor.vault.client.gui.framework.element.spi;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.render.Tooltips;
import selnenor.vault.client.gui.framework.render.spi.ITooltipRenderFunction;
import selnenor.vault.client.gui.framework.render.spi.ITooltipRenderer;

import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.IMutableSpatial;
import selnenor.vault.client.gui.framework.spatial.spi.ISize;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the placed elements. The element keeps the spatial it was built with (its local
 * spatial) and a world spatial in screen coordinates. At each layout the world spatial is reset
 * to the local spatial and then handed to the layout strategy, which moves it into place (for
 * example by translating it by the parent's position).
 */
public abstract class AbstractSpatialElement<E extends AbstractSpatialElement<E>> implements ILayoutElement<E>, ITooltipElement {

    protected final IMutableSpatial spatial;
    protected final IMutableSpatial worldSpatial;

    protected ILayoutStrategy layoutStrategy;
    protected ITooltipRenderFunction tooltip;
    protected boolean enabled;

    public AbstractSpatialElement(ISpatial spatial) {
        this.spatial = Spatials.copy(spatial);
        this.worldSpatial = Spatials.copy(spatial);
        this.layoutStrategy = ILayoutStrategy.NONE;
        this.tooltip = ITooltipRenderFunction.NONE;
        this.enabled = true;
    }

    @SuppressWarnings("unchecked")
    private E self() {
        return (E) this;
    }

    @Override
    public ISpatial getWorldSpatial() {
        return this.worldSpatial;
    }

    /**
     * The spatial the element was built with, before layout.
     */
    public IMutableSpatial getSpatial() {
        return this.spatial;
    }

    @Override
    public E layout(ILayoutStrategy layoutStrategy) {
        this.layoutStrategy = layoutStrategy == null ? ILayoutStrategy.NONE : layoutStrategy;
        return this.self();
    }

    @Override
    public void onLayout(ISize screen, ISpatial gui, ISpatial parent) {
        this.worldSpatial.set(this.spatial);
        this.layoutStrategy.onLayout(screen, gui, parent, this.worldSpatial);
    }

    /**
     * Whether the mouse lies over this element's world rectangle.
     */
    public boolean containsMouse(double mouseX, double mouseY) {
        return this.contains(mouseX, mouseY);
    }

    public E tooltip(ITooltipRenderFunction tooltip) {
        this.tooltip = tooltip == null ? ITooltipRenderFunction.NONE : tooltip;
        return this.self();
    }

    /**
     * A one-line tooltip, read each time it is shown.
     */
    public E tooltip(Supplier<? extends Component> component) {
        return this.tooltip(Tooltips.single(component));
    }

    /**
     * Draws this element's own tooltip; subclasses override it. Returns true when one was drawn.
     */
    public boolean renderTooltip(ITooltipRenderer tooltipRenderer, @NotNull PoseStack poseStack, int mouseX, int mouseY) {
        return false;
    }

    /**
     * While the mouse is over the element, its own tooltip comes first, then the one set with
     * {@link #tooltip(ITooltipRenderFunction)}.
     */
    @Override
    public boolean onHoverTooltip(ITooltipRenderer tooltipRenderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, TooltipFlag tooltipFlag) {
        if (!this.containsMouse(mouseX, mouseY)) {
            return false;
        }
        return this.renderTooltip(tooltipRenderer, poseStack, mouseX, mouseY) || this.tooltip.onHoverTooltip(tooltipRenderer, poseStack, mouseX, mouseY, tooltipFlag);
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public E enabled(boolean enabled) {
        this.setEnabled(enabled);
        return this.self();
    }

}
