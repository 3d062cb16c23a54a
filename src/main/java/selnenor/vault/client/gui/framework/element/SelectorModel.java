package selnenor.vault.client.gui.framework.element;

import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * What a list selector shows and which row is picked: the entries, how each becomes a row
 * element, and the selected row. Picking a row through {@link #onSelect} tells every listener
 * added with {@link #whenSelected}; {@link #setSelectedElement} marks a row without telling them.
 *
 * @param <T> the row element type
 * @param <E> the entry type
 */
public abstract class SelectorModel<T, E> {

    private final List<Consumer<T>> selectListeners = new ArrayList<>();
    private T selectedElement;

    public abstract List<E> getEntries();

    /**
     * Makes the row element of an entry at the given place (relative to the list, as wide as the
     * list's inner width).
     */
    public abstract T createSelectable(ISpatial spatial, E entry);

    public void whenSelected(Consumer<T> listener) {
        this.selectListeners.add(listener);
    }

    public void onSelect(T element) {
        this.selectedElement = element;
        for (Consumer<T> listener : new ArrayList<>(this.selectListeners)) {
            listener.accept(element);
        }
    }

    public void setSelectedElement(T element) {
        this.selectedElement = element;
    }

    public T getSelectedElement() {
        return this.selectedElement;
    }

    public boolean isSelected(T element) {
        return element != null && element == this.selectedElement;
    }

    public void clearSelection() {
        this.selectedElement = null;
    }

}
