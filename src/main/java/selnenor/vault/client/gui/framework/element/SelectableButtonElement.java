package selnenor.vault.client.gui.framework.element;

import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A nine-sliced button that can be the selected one of a list. While selected it is drawn
 * pressed. Besides its own onClick, a press tells every listener added with
 * {@link #whenClicked(Consumer)} which button was pressed.
 */
public class SelectableButtonElement<E extends SelectableButtonElement<E>> extends NineSliceButtonElement<E> {

    private Supplier<Boolean> selected = () -> false;
    private final List<Consumer<E>> clickListeners = new ArrayList<>();

    public SelectableButtonElement(ISpatial spatial, NineSliceButtonTextures textures, Runnable onClick) {
        super(spatial, textures, onClick);
        this.setRenderButtonHeld(this::isSelected);
    }

    @SuppressWarnings("unchecked")
    private E self() {
        return (E) this;
    }

    public boolean isSelected() {
        return Boolean.TRUE.equals(this.selected.get());
    }

    public E setSelected(boolean selected) {
        this.selected = () -> selected;
        return this.self();
    }

    /**
     * Reads whether the button is selected from the check, each time it is asked.
     */
    public E setSelected(Supplier<Boolean> selected) {
        this.selected = selected;
        return this.self();
    }

    public E whenClicked(Consumer<E> listener) {
        this.clickListeners.add(listener);
        return this.self();
    }

    /**
     * Changes the button's width, before layout and after.
     */
    public E setWidth(int width) {
        this.spatial.width(width);
        this.worldSpatial.width(width);
        return this.self();
    }

    @Override
    public boolean onMouseReleased(double mouseX, double mouseY, int buttonIndex) {
        if (!super.onMouseReleased(mouseX, mouseY, buttonIndex)) {
            return false;
        }
        for (Consumer<E> listener : new ArrayList<>(this.clickListeners)) {
            listener.accept(this.self());
        }
        return true;
    }

}
