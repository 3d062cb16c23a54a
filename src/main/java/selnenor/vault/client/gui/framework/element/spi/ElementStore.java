/*
 * Every element goes into the full list and into each capability list whose interface it
 * implements, so the six lists must change together: add, remove and clear each touch all of them.
 * The getters hand out read-only views that follow later changes, and the screen copies a view
 * before looping over it so that elements can be added or removed mid-loop.
 */
package selnenor.vault.client.gui.framework.element.spi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The elements of a screen, overlay or container in the order they were added, with a view per
 * capability (drawn, laid out, taking input, showing tooltips, updated). Later elements are drawn
 * over earlier ones, and take input and tooltips first.
 */
public class ElementStore {

    /**
     * Every element, in the order it was added; the capability lists below are filtered views of
     * it.
     */
    private final List<IElement> elements = new ArrayList<>();
    /**
     * An element implementing several capability interfaces sits in each of the matching lists.
     */
    private final List<IRenderedElement> renderedElements = new ArrayList<>();
    private final List<ILayoutElement<?>> layoutElements = new ArrayList<>();
    private final List<IGuiEventElement> guiEventElements = new ArrayList<>();
    private final List<ITooltipElement> tooltipElements = new ArrayList<>();
    private final List<IUpdateableElement> updateableElements = new ArrayList<>();

    /**
     * Returns the same element, typed as passed, so a caller can add and keep a reference in one
     * expression; adding an element twice stores it twice in each list.
     */
    public <T extends IElement> T addElement(T element) {
        this.elements.add(element);
        // The checks are independent, not else-if, so one element can land in all five capability
        // lists.
        if (element instanceof IRenderedElement rendered) {
            this.renderedElements.add(rendered);
        }
        if (element instanceof ILayoutElement<?> layout) {
            this.layoutElements.add(layout);
        }
        if (element instanceof IGuiEventElement guiEvent) {
            this.guiEventElements.add(guiEvent);
        }
        if (element instanceof ITooltipElement tooltip) {
            this.tooltipElements.add(tooltip);
        }
        if (element instanceof IUpdateableElement updateable) {
            this.updateableElements.add(updateable);
        }
        return element;
    }

    /**
     * Each list drops only its first entry equal to the element; lists that never held it stay
     * unchanged, so removing an absent element does nothing.
     */
    public void removeElement(IElement element) {
        this.elements.remove(element);
        this.renderedElements.remove(element);
        this.layoutElements.remove(element);
        this.guiEventElements.remove(element);
        this.tooltipElements.remove(element);
        this.updateableElements.remove(element);
    }

    /**
     * Removes every element that is an instance of the given class.
     */
    public void removeElements(Class<?> elementClass) {
        // Loops over a copy because removeElement changes this.elements, and changing the list
        // being looped over would throw.
        for (IElement element : new ArrayList<>(this.elements)) {
            if (elementClass.isInstance(element)) {
                this.removeElement(element);
            }
        }
    }

    /**
     * Empties all six lists so none keeps an element that the others no longer hold.
     */
    public void removeAllElements() {
        this.elements.clear();
        this.renderedElements.clear();
        this.layoutElements.clear();
        this.guiEventElements.clear();
        this.tooltipElements.clear();
        this.updateableElements.clear();
    }

    /**
     * A read-only view that still reflects later adds and removes; callers that loop while
     * elements change should copy it.
     */
    public List<IElement> getElementList() {
        return Collections.unmodifiableList(this.elements);
    }

    public List<IRenderedElement> getRenderedElementList() {
        return Collections.unmodifiableList(this.renderedElements);
    }

    public List<ILayoutElement<?>> getLayoutElementList() {
        return Collections.unmodifiableList(this.layoutElements);
    }

    public List<IGuiEventElement> getGuiEventElementList() {
        return Collections.unmodifiableList(this.guiEventElements);
    }

    public List<ITooltipElement> getTooltipElementList() {
        return Collections.unmodifiableList(this.tooltipElements);
    }

    public List<IUpdateableElement> getUpdateableElementList() {
        return Collections.unmodifiableList(this.updateableElements);
    }

}
