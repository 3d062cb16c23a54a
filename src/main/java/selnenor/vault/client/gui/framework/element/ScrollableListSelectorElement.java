package selnenor.vault.client.gui.framework.element;

import selnenor.vault.client.gui.framework.screen.layout.ScreenLayout;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * A scrolling column of selectable rows, one per entry of its {@link SelectorModel}, stacked top
 * to bottom as wide as the list's viewport. Pressing a row selects it through the model (which
 * tells the model's listeners); the selected row is drawn selected. Rows are built from the
 * model's entries when the list is made and again on {@link #refreshElements()}, which keeps the
 * selection on an equal entry.
 *
 * @param <V> the entry type
 * @param <T> the row element type
 */
public class ScrollableListSelectorElement<E extends ScrollableListSelectorElement<E, V, T>, V, T extends SelectableButtonElement<T>> extends VerticalScrollClipContainer<E> {

    protected final SelectorModel<T, V> selectorModel;
    private final List<T> rows = new ArrayList<>();
    private final List<V> rowEntries = new ArrayList<>();

    public ScrollableListSelectorElement(ISpatial spatial, SelectorModel<T, V> selectorModel) {
        super(spatial);
        this.selectorModel = selectorModel;
        this.buildElements();
    }

    public SelectorModel<T, V> getSelectorModel() {
        return this.selectorModel;
    }

    public List<T> getRows() {
        return Collections.unmodifiableList(this.rows);
    }

    /**
     * The entry of the selected row, or null when none is selected.
     */
    public V getSelectedEntry() {
        int index = this.rows.indexOf(this.selectorModel.getSelectedElement());
        return index < 0 ? null : this.rowEntries.get(index);
    }

    /**
     * Marks the first row whose entry matches as selected, without telling the model's listeners.
     * Returns whether one matched.
     */
    public boolean selectEntry(Predicate<V> predicate) {
        for (int index = 0; index < this.rowEntries.size(); index++) {
            if (predicate.test(this.rowEntries.get(index))) {
                this.selectorModel.setSelectedElement(this.rows.get(index));
                return true;
            }
        }
        return false;
    }

    public void clearSelection() {
        this.selectorModel.clearSelection();
    }

    /**
     * Builds the rows again from the model's entries.
     */
    public void refreshElements() {
        V selectedEntry = this.getSelectedEntry();
        this.removeAllElements();
        this.buildElements();
        if (selectedEntry == null || !this.selectEntry(entry -> Objects.equals(entry, selectedEntry))) {
            this.selectorModel.clearSelection();
        }
        ScreenLayout.requestLayout();
    }

    private void buildElements() {
        this.rows.clear();
        this.rowEntries.clear();
        int width = this.innerWidth();
        int y = 0;
        for (V entry : this.selectorModel.getEntries()) {
            T row = this.selectorModel.createSelectable(Spatials.positionXY(0, y).width(width), entry);
            row.setSelected(() -> this.selectorModel.isSelected(row));
            row.whenClicked(this.selectorModel::onSelect);
            this.addElement(row);
            this.rows.add(row);
            this.rowEntries.add(entry);
            y += row.height();
        }
    }

}
