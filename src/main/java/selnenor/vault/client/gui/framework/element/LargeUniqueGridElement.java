/*
 * Shows the selector model's entries as a scrollable grid of large slots. The outer scroll
 * container holds one inner container, which creates a slot for each entry in row-major order,
 * places it at cell coordinates, and connects its click and selected-state checks back to the
 * model. The model stores the selection, and each slot reads it every time it asks whether it is
 * selected. refreshElements throws away all slots and builds them again from the model's current
 * entries.
 */
package selnenor.vault.client.gui.framework.element;

import selnenor.vault.client.gui.framework.element.spi.ILayoutStrategy;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.screen.layout.ScreenLayout;
import selnenor.vault.client.gui.framework.spatial.Padding;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * A specialized {@link VerticalScrollClipContainer} that displays a grid of
 * large-format unique gear slots (48x48 px) with custom discovered/undiscovered icons.
 *
 * @param <E> the concrete element type (CRTP)
 * @param <S> the selector entry type
 */
public class LargeUniqueGridElement<E extends LargeUniqueGridElement<E, S>, S extends ScrollableItemStackSelectorElement.ItemSelectorEntry>
        extends VerticalScrollClipContainer<E> {

    private final int columns;
    private final int cellSize;
    protected final SelectorModel<S> selectorModel;
    private final LargeGridContainer<?> gridContainer;

    public LargeUniqueGridElement(ISpatial spatial, int columns, int cellSize, SelectorModel<S> selectorModel) {
        // With 4 columns of 48 pixels, the width is 192 + 17 = 209.
        super(
                Spatials.copy(spatial).width(columns * cellSize + 17), // cellSize columns plus scrollbar space
                Padding.ZERO,
                null,
                ScreenTextures.UNIQUE_WARDROBE_SCROLLBAR,
                ScreenTextures.UNIQUE_WARDROBE_SCROLLBAR_DISABLED,
                ScreenTextures.UNIQUE_WARDROBE_SCROLLBAR_BACKGROUND
        );
        this.columns = columns;
        this.cellSize = cellSize;
        this.selectorModel = selectorModel;
        // The inner container builds its slots in its own constructor, and that build reads
        // columns, cellSize and selectorModel. Those fields must therefore be assigned first. The
        // container gets the caller's original width, not the widened one.
        this.addElement(this.gridContainer = new LargeGridContainer<>(spatial.width()));
    }

    /**
     * Declared again so that a chain on the raw type still ends in this class.
     */
    @Override
    public E layout(ILayoutStrategy layoutStrategy) {
        return super.layout(layoutStrategy);
    }

    public void refreshElements() {
        // The old children are removed before buildElements, which clears only the slot list, so
        // no stale slots are left behind.
        this.gridContainer.removeAllElements();
        this.gridContainer.buildElements();
        ScreenLayout.requestLayout();
    }

    public SelectorModel<S> getSelectorModel() {
        return this.selectorModel;
    }

    /**
     * Get all slot elements in the grid.
     */
    public List<LargeUniqueSlotElement<?>> getSlotElements() {
        // This is a read-only view of the live list, so it shows slots from later rebuilds as
        // well.
        return Collections.unmodifiableList(this.gridContainer.slots);
    }

    // --- Inner Classes ---

    private class LargeGridContainer<T extends LargeGridContainer<T>>
            extends ElasticContainerElement<T> {

        private final List<LargeUniqueSlotElement<?>> slots = new ArrayList<>();

        private LargeGridContainer(int inheritedWidth) {
            super(Spatials.positionXY(0, 0).width(inheritedWidth));
            this.buildElements();
        }

        private void buildElements() {
            this.slots.clear();
            List<S> entries = LargeUniqueGridElement.this.selectorModel.getEntries();
            for (int i = 0; i < entries.size(); i++) {
                S entry = entries.get(i);
                // With 4 columns, entry 6 lands in column 2 of row 1, which is position (96, 48)
                // when cs is 48. A zero column count would throw here once there is any entry.
                int column = i % LargeUniqueGridElement.this.columns;
                int row = i / LargeUniqueGridElement.this.columns;
                // The stack is read once per build; the slot shows this same stack until the next
                // refresh.
                ItemStack stack = entry.getDisplayStack();
                int cs = LargeUniqueGridElement.this.cellSize;

                LargeUniqueSlotElement<?> slot = new LargeUniqueSlotElement<>(
                        Spatials.positionXY(column * cs, row * cs),
                        () -> stack,
                        ScreenTextures.UNIQUE_WARDROBE_SLOT,
                        ScreenTextures.UNIQUE_WARDROBE_SLOT_DISABLED,
                        entry.isDisabled()
                );
                slot.setSelectedTexture(ScreenTextures.UNIQUE_WARDROBE_SLOT_SELECTED);

                // Set unique key for icon lookup
                if (entry instanceof UniqueEntryWithKey keyEntry) {
                    slot.setUniqueKey(keyEntry.getUniqueKey());
                }

                // Connect selection via whenClicked + setSelected
                slot.whenClicked((isDisabled) -> {
                    LargeUniqueGridElement.this.selectorModel.onSelect(slot, entry, isDisabled);
                });
                // The check compares object identity, so rebuilding entries as new objects leaves
                // no slot shown as selected until an entry is chosen again.
                slot.setSelected(() -> {
                    return LargeUniqueGridElement.this.selectorModel.getSelectedElement() == entry;
                });

                // This runs after the defaults above are set, so anything the entry changes on the
                // slot is applied last.
                entry.adjustSlot(slot);
                this.addElement(slot);
                this.slots.add(slot);
            }
        }
    }

    /**
     * Interface for entries that provide a unique key for icon lookup.
     */
    public interface UniqueEntryWithKey {
        /**
         * @return the unique key ResourceLocation, used for icon texture lookup
         */
        ResourceLocation getUniqueKey();
    }

    /**
     * Subclasses supply the entries. The selection is null until the first onSelect.
     */
    public static abstract class SelectorModel<E extends ScrollableItemStackSelectorElement.ItemSelectorEntry> {
        private E selectedElement = null;

        public abstract List<E> getEntries();

        /**
         * The base version ignores the slot and the disabled flag, so clicking a disabled entry
         * still selects it.
         */
        public void onSelect(FakeItemSlotElement<?> slot, E entry, boolean isDisabled) {
            this.selectedElement = entry;
        }

        public E getSelectedElement() {
            return this.selectedElement;
        }
    }
}
