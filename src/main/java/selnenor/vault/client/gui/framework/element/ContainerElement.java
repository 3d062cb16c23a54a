/*
 * Holds child elements in an ElementStore and passes layout, drawing, per-tick updates, tooltips
 * and input down to them. Each pass walks a fresh list taken from the store, so a child may add or
 * remove elements during a pass without breaking it. Children are laid out after the container
 * itself and get its updated world spatial as their parent. Clicks, scrolls and keys stop at the
 * first child that handles them, while releases and drags go to every shown child and report
 * whether any of them handled the event.
 */
package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.element.spi.AbstractSpatialElement;
import selnenor.vault.client.gui.framework.element.spi.ElementStore;
import selnenor.vault.client.gui.framework.element.spi.IElement;
import selnenor.vault.client.gui.framework.element.spi.IGuiEventElement;
import selnenor.vault.client.gui.framework.element.spi.ILayoutElement;
import selnenor.vault.client.gui.framework.element.spi.ILayoutStrategy;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.element.spi.ITooltipElement;
import selnenor.vault.client.gui.framework.element.spi.IUpdateableElement;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.render.spi.ITooltipRenderer;
import selnenor.vault.client.gui.framework.spatial.spi.ISize;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.NotNull;

/**
 * An element holding child elements. Children are laid out against this container's world
 * spatial (use {@link #translateWorldSpatial()} to place a child relative to it), drawn in the
 * order they were added, and get input and tooltips in reverse order, so the child drawn on top
 * is asked first. Hidden children take no input.
 */
public class ContainerElement<E extends ContainerElement<E>> extends AbstractSpatialElement<E> implements IRenderedElement, IGuiEventElement, IUpdateableElement {

    /**
     * Supplies the per-role child lists (layout, rendered, tooltip, updateable and event) that
     * each pass below reads.
     */
    protected final ElementStore elementStore;
    /**
     * This container's own render does not test it; whatever holds the container is expected to
     * skip it when it is false, as render here does for its children.
     */
    protected boolean visible;

    public ContainerElement(ISpatial spatial) {
        super(spatial);
        this.elementStore = new ElementStore();
        this.visible = true;
    }

    @SuppressWarnings("unchecked")
    private E self() {
        return (E) this;
    }

    // === [Children] ===

    public <T extends IElement> T addElement(T element) {
        // Returns the element it was given, so a caller can add a child and keep using it in one
        // expression.
        return this.elementStore.addElement(element);
    }

    @SafeVarargs
    public final <T extends IElement> void addElements(T element, T... elements) {
        // The first element is a separate parameter, so the method needs at least one element to
        // compile.
        this.addElement(element);
        for (T other : elements) {
            this.addElement(other);
        }
    }

    public void removeElement(IElement element) {
        this.elementStore.removeElement(element);
    }

    public void removeAllElements() {
        this.elementStore.removeAllElements();
    }

    public List<IElement> getElements() {
        return this.elementStore.getElementList();
    }

    public ElementStore getElementStore() {
        return this.elementStore;
    }

    /**
     * Places a child relative to this container: the child's spatial is moved by the container's
     * world position.
     */
    public ILayoutStrategy translateWorldSpatial() {
        // The parent passed in is the worldSpatial that layoutChildren hands over; for example, a
        // child at (4, 6) inside a container at (100, 50) ends up at (104, 56).
        return (screen, gui, parent, world) -> world.translateXYZ(parent);
    }

    // === [Layout] ===

    @Override
    public void onLayout(ISize screen, ISpatial gui, ISpatial parent) {
        super.onLayout(screen, gui, parent);
        // The container's own layout runs first so worldSpatial is current before the children are
        // placed against it.
        this.layoutChildren(screen, gui);
    }

    protected void layoutChildren(ISize screen, ISpatial gui) {
        // Walks a copy of the list, so a child's layout may change this container's children
        // safely.
        for (ILayoutElement<?> element : new ArrayList<>(this.elementStore.getLayoutElementList())) {
            element.onLayout(screen, gui, this.worldSpatial);
        }
    }

    // === [Rendering] ===

    @Override
    public boolean isVisible() {
        return this.visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public E visible(boolean visible) {
        this.setVisible(visible);
        return this.self();
    }

    @Override
    public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        // Hidden children are skipped, and children added later draw over earlier ones.
        for (IRenderedElement element : new ArrayList<>(this.elementStore.getRenderedElementList())) {
            if (element.isVisible()) {
                element.render(renderer, poseStack, mouseX, mouseY, partialTick);
            }
        }
    }

    @Override
    public boolean onHoverTooltip(ITooltipRenderer tooltipRenderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, TooltipFlag tooltipFlag) {
        // A hidden container shows no tooltip, whether from its children or from itself.
        if (!this.isVisible()) {
            return false;
        }
        List<ITooltipElement> children = new ArrayList<>(this.elementStore.getTooltipElementList());
        for (int i = children.size() - 1; i >= 0; i--) {
            ITooltipElement element = children.get(i);
            // A hidden child cannot show a tooltip, and the first child that reports one stops the
            // search.
            if (isShown(element) && element.onHoverTooltip(tooltipRenderer, poseStack, mouseX, mouseY, tooltipFlag)) {
                return true;
            }
        }
        // The container's own tooltip is used only when no child showed one.
        return super.onHoverTooltip(tooltipRenderer, poseStack, mouseX, mouseY, tooltipFlag);
    }

    @Override
    public void onUpdate() {
        // Updates do not check visibility, so hidden children keep being updated.
        for (IUpdateableElement element : new ArrayList<>(this.elementStore.getUpdateableElementList())) {
            element.onUpdate();
        }
    }

    // === [Input] ===

    private static boolean isShown(IElement element) {
        // Elements that are never drawn count as shown, so children that only take input always
        // receive events.
        return !(element instanceof IRenderedElement rendered) || rendered.isVisible();
    }

    /**
     * The children that take input now, topmost first.
     */
    protected List<IGuiEventElement> inputChildren() {
        List<IGuiEventElement> children = new ArrayList<>(this.elementStore.getGuiEventElementList());
        List<IGuiEventElement> result = new ArrayList<>();
        // Walks backwards, so the child added last, which is drawn on top, comes first in the
        // result.
        for (int i = children.size() - 1; i >= 0; i--) {
            if (isShown(children.get(i))) {
                result.add(children.get(i));
            }
        }
        return result;
    }

    @Override
    public boolean containsMouse(double mouseX, double mouseY) {
        return super.containsMouse(mouseX, mouseY);
    }

    @Override
    public void onMouseMoved(double mouseX, double mouseY) {
        // Every shown child is told about the move, with no early stop.
        for (IGuiEventElement element : this.inputChildren()) {
            element.m_94757_(mouseX, mouseY);
        }
    }

    @Override
    public boolean onMouseClicked(double mouseX, double mouseY, int button) {
        for (IGuiEventElement element : this.inputChildren()) {
            // The first child that returns true takes the click, and the children below it never
            // see it.
            if (element.m_6375_(mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Releases reach every child, wherever the mouse is, so a drag started inside a child always
     * ends.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // A disabled container passes no releases to its children.
        if (!this.isEnabled()) {
            return false;
        }
        boolean handled = false;
        for (IGuiEventElement element : this.inputChildren()) {
            // Uses |= rather than ||, so every child still gets the release after one of them has
            // handled it.
            handled |= element.m_6348_(mouseX, mouseY, button);
        }
        return handled;
    }

    /**
     * Drags reach every child, wherever the mouse is, so a dragged handle follows the mouse out
     * of its bounds.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // A disabled container passes no drags to its children.
        if (!this.isEnabled()) {
            return false;
        }
        boolean handled = false;
        for (IGuiEventElement element : this.inputChildren()) {
            // As with releases, every shown child gets the drag, whether or not an earlier child
            // handled it.
            handled |= element.m_7979_(mouseX, mouseY, button, deltaX, deltaY);
        }
        return handled;
    }

    @Override
    public boolean onMouseScrolled(double mouseX, double mouseY, double delta) {
        for (IGuiEventElement element : this.inputChildren()) {
            // The first child that handles the scroll stops it, so nested scroll areas do not both
            // move.
            if (element.m_6050_(mouseX, mouseY, delta)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyPressed(int key, int scanCode, int mods) {
        for (IGuiEventElement element : this.inputChildren()) {
            // Key presses go to the topmost shown child that accepts them, and the search stops
            // there.
            if (element.m_7933_(key, scanCode, mods)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyReleased(int key, int scanCode, int mods) {
        for (IGuiEventElement element : this.inputChildren()) {
            if (element.m_7920_(key, scanCode, mods)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onCharTyped(char key, int mods) {
        for (IGuiEventElement element : this.inputChildren()) {
            // Typed characters follow the same first-taker rule as key presses.
            if (element.m_5534_(key, mods)) {
                return true;
            }
        }
        return false;
    }

}
