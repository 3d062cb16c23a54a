/*
 * Draws a stack from a supplier in a slot picture and handles its click and hover outside any
 * menu. Every frame and every click reads the stack and the disabled flag afresh from their
 * suppliers, so the slot follows outside state without being told. A click sounds only when the
 * slot is enabled, but it is always passed to the callback and always consumed. The hover tooltip
 * is the stack's own list of lines unless another tooltip was set.
 */
package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.element.spi.AbstractSpatialElement;
import selnenor.vault.client.gui.framework.element.spi.IGuiEventElement;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.render.TooltipDirection;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.render.spi.ITooltipRenderFunction;
import selnenor.vault.client.gui.framework.render.spi.ITooltipRenderer;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.NotNull;

/**
 * A slot that belongs to no menu: it shows the stack its supplier gives over a slot picture (the
 * disabled picture while disabled), and a click hands whether it was disabled to the callback set
 * with {@link #whenClicked}. Hovered, it shows the stack's own tooltip unless one was set.
 * Given a spatial with no size, it takes the size of the slot picture.
 */
public class FakeItemSlotElement<E extends FakeItemSlotElement<E>> extends AbstractSpatialElement<E> implements IRenderedElement, IGuiEventElement {

    /**
     * Drawn over the item of a disabled slot, in front of it in depth.
     */
    private static final int DISABLED_OVERLAY_COLOR = 0x808B8B8B;

    protected final Supplier<ItemStack> itemStack;
    protected final TextureAtlasRegion slotTexture;
    protected final TextureAtlasRegion disabledSlotTexture;
    protected Supplier<Boolean> disabled;
    protected Consumer<Boolean> onClick;
    protected boolean visible;

    public FakeItemSlotElement(ISpatial spatial, Supplier<ItemStack> itemStack, TextureAtlasRegion slotTexture, TextureAtlasRegion disabledSlotTexture, Supplier<Boolean> disabled) {
        // Only the width is checked: a spatial with width 0 but some height still takes the
        // picture's size, and with no slot picture the spatial is kept as given.
        super(spatial.width() > 0 || slotTexture == null ? spatial : Spatials.copy(spatial).size(slotTexture.size()));
        this.itemStack = itemStack;
        this.slotTexture = slotTexture;
        this.disabledSlotTexture = disabledSlotTexture;
        // Without a disabled supplier the slot is never disabled.
        this.disabled = disabled == null ? () -> false : disabled;
        // A no-op default, so onMouseClicked never needs a null check.
        this.onClick = isDisabled -> {};
        this.visible = true;
    }

    public ItemStack getDisplayStack() {
        // A missing supplier or a null stack becomes ItemStack.f_41583_, so render and the tooltip
        // always have a stack to work with.
        ItemStack stack = this.itemStack == null ? null : this.itemStack.get();
        return stack == null ? ItemStack.f_41583_ : stack;
    }

    public boolean isDisabled() {
        return this.disabled.get();
    }

    /**
     * The slot picture for the slot's state now.
     */
    public TextureAtlasRegion getSlotTexture() {
        // A disabled slot with no disabled picture keeps the normal one; if that is null too,
        // render draws no picture.
        return this.isDisabled() && this.disabledSlotTexture != null ? this.disabledSlotTexture : this.slotTexture;
    }

    /**
     * Sets what a click does; the callback is told whether the slot was disabled.
     */
    public E whenClicked(Consumer<Boolean> onClick) {
        // Passing null goes back to the no-op default instead of storing null.
        this.onClick = onClick == null ? isDisabled -> {} : onClick;
        return this.me();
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
    public boolean onMouseClicked(double mouseX, double mouseY, int button) {
        // Read once, so the sound and the callback agree even if the supplier changes in between.
        boolean isDisabled = this.isDisabled();
        if (!isDisabled) {
            this.playDownSound(Minecraft.m_91087_().m_91106_());
        }
        this.onClick.accept(isDisabled);
        // Returns true even for a disabled slot, so the click never falls through to elements
        // below.
        return true;
    }

    @Override
    public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        TextureAtlasRegion texture = this.getSlotTexture();
        if (texture != null) {
            renderer.render(texture, poseStack, this.worldSpatial);
        }
        // Centres the item: in a slot 2 px wider than ITEM_SIZE the item sits 1 px in from the
        // left.
        int itemX = this.worldSpatial.x() + (this.worldSpatial.width() - ItemStackDisplayElement.ITEM_SIZE) / 2;
        int itemY = this.worldSpatial.y() + (this.worldSpatial.height() - ItemStackDisplayElement.ITEM_SIZE) / 2;
        ItemStackDisplayElement.renderItem(poseStack, this.getDisplayStack(), itemX, itemY, this.worldSpatial.z(), 1.0F, true);
        if (this.isDisabled()) {
            // The extra 200 in z puts the overlay in front of the item just drawn.
            renderer.renderColoredQuad(poseStack, DISABLED_OVERLAY_COLOR, itemX, itemY, this.worldSpatial.z() + 200, ItemStackDisplayElement.ITEM_SIZE, ItemStackDisplayElement.ITEM_SIZE);
        }
    }

    /**
     * A tooltip set on the slot replaces the stack's own.
     */
    @Override
    public boolean onHoverTooltip(ITooltipRenderer tooltipRenderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, TooltipFlag tooltipFlag) {
        // A tooltip that was set, or a mouse outside the slot, goes to the default handling.
        if (this.tooltip != ITooltipRenderFunction.NONE || !this.containsMouse(mouseX, mouseY)) {
            return super.onHoverTooltip(tooltipRenderer, poseStack, mouseX, mouseY, tooltipFlag);
        }
        ItemStack stack = this.getDisplayStack();
        // An empty stack shows no tooltip and reports that none was drawn.
        if (stack.m_41619_()) {
            return false;
        }
        // The lines come from the stack with the client player, drawn to the right of the mouse.
        tooltipRenderer.renderTooltip(poseStack, stack.m_41651_(Minecraft.m_91087_().f_91074_, tooltipFlag), mouseX, mouseY, stack, TooltipDirection.RIGHT);
        return true;
    }

    @SuppressWarnings("unchecked")
    private E me() {
        return (E) this;
    }

}
