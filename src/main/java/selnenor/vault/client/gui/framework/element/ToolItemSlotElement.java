/*
 * Shows a held tool or gear stack as one large item picture, with its own visibility and disabled
 * state, each read from a supplier whenever the element is drawn or hovered. Rendering goes from
 * the show supplier, to the display stack, to a scale fitted to the element, to the dimming
 * overlay. Tooltip checks use the same suppliers, so the picture and its tooltip stay in step
 * without any refresh call.
 */
package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.element.spi.AbstractSpatialElement;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.render.spi.ITooltipRenderer;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.IPosition;

import java.util.function.Supplier;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.NotNull;

/**
 * A large picture of the tool or gear a station holds: the supplied stack, scaled up to fill the
 * element's width and height, drawn while the show supplier allows. Its visibility and disabled
 * state follow suppliers too; disabled, it is drawn dimmed and shows no tooltip.
 */
public class ToolItemSlotElement<E extends ToolItemSlotElement<E>> extends AbstractSpatialElement<E> implements IRenderedElement {

    /**
     * Colour of the quad laid over the whole element rectangle while it is disabled.
     */
    private static final int DISABLED_OVERLAY_COLOR = 0x808B8B8B;

    protected final Supplier<ItemStack> itemStack;
    protected final Supplier<Boolean> showItem;
    protected Supplier<Boolean> visible;
    protected Supplier<Boolean> disabled;

    public ToolItemSlotElement(IPosition position, Supplier<ItemStack> itemStack, Supplier<Boolean> showItem, int width, int height) {
        super(Spatials.positionXYZ(position).size(width, height));
        this.itemStack = itemStack;
        // A null show supplier becomes one that always answers true, so render never calls through
        // null.
        this.showItem = showItem == null ? () -> true : showItem;
        this.visible = () -> true;
        this.disabled = () -> false;
    }

    public ItemStack getDisplayStack() {
        // A null stack from the supplier is swapped for the empty stack, so callers never get
        // null; render then draws nothing for it.
        ItemStack stack = this.itemStack.get();
        return stack == null ? ItemStack.f_41583_ : stack;
    }

    public E setVisible(Supplier<Boolean> visible) {
        this.visible = visible == null ? () -> true : visible;
        return this.me();
    }

    @Override
    public void setVisible(boolean visible) {
        // The fixed value is wrapped in a supplier, which replaces any visibility supplier set
        // earlier.
        this.visible = () -> visible;
    }

    @Override
    public boolean isVisible() {
        return this.visible.get();
    }

    public E setDisabled(Supplier<Boolean> disabled) {
        this.disabled = disabled == null ? () -> false : disabled;
        return this.me();
    }

    public boolean isDisabled() {
        return this.disabled.get();
    }

    @Override
    public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        if (!this.showItem.get()) {
            return;
        }
        ItemStack stack = this.getDisplayStack();
        if (stack.m_41619_()) {
            return;
        }
        // The scale fits the item square to the element's smaller side. For example, a 48×32
        // element gets a 32 px square item, with x moved in by (48 - 32) / 2 = 8 px and y by 0.
        float scale = Math.min(this.worldSpatial.width(), this.worldSpatial.height()) / (float) ItemStackDisplayElement.ITEM_SIZE;
        float size = ItemStackDisplayElement.ITEM_SIZE * scale;
        float x = this.worldSpatial.x() + (this.worldSpatial.width() - size) / 2.0F;
        float y = this.worldSpatial.y() + (this.worldSpatial.height() - size) / 2.0F;
        ItemStackDisplayElement.renderItem(poseStack, stack, x, y, this.worldSpatial.z(), scale, false);
        if (this.isDisabled()) {
            // The overlay sits 200 further along z than the element, so it lies over the item just
            // drawn.
            renderer.renderColoredQuad(poseStack, DISABLED_OVERLAY_COLOR, this.worldSpatial.copy().translateZ(200));
        }
    }

    @Override
    public boolean onHoverTooltip(ITooltipRenderer tooltipRenderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, TooltipFlag tooltipFlag) {
        // No tooltip while the element is hidden, disabled or showing no item; otherwise the base
        // method checks the mouse and draws it.
        if (!this.isVisible() || this.isDisabled() || !this.showItem.get()) {
            return false;
        }
        return super.onHoverTooltip(tooltipRenderer, poseStack, mouseX, mouseY, tooltipFlag);
    }

    @SuppressWarnings("unchecked")
    private E me() {
        return (E) this;
    }

}
