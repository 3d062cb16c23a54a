package selnenor.vault.client.gui.framework.element;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.screen.layout.ScreenLayout;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.ItemStack;

/**
 * A scrolling grid of item slots, one per entry of its {@link SelectorModel}, a given number of
 * 18 px slots across (the element is as wide as those columns plus the scrollbar). Clicking a slot
 * hands the slot, its entry and whether the entry is disabled to the model; the slot of the
 * model's selected entry is lit. Each entry may adjust its slot (tooltip, click, selection) once
 * it is made. Slots are built from the model's entries when the grid is made and again on
 * {@link #refreshElements()}.
 *
 * @param <V> the entry type
 */
public class ScrollableItemStackSelectorElement<E extends ScrollableItemStackSelectorElement<E, V>, V extends ScrollableItemStackSelectorElement.ItemSelectorEntry> extends VerticalScrollClipContainer<E> {

    public static final int SLOT_SIZE = 18;
    private static final int SCROLLBAR_SPACE = VerticalScrollClipContainer.SCROLLBAR_WIDTH + VerticalScrollClipContainer.SCROLLBAR_GAP;

    private final int slotColumns;
    protected final SelectorModel<V> selectorModel;
    private final List<SelectableFakeItemSlotElement<?>> slots = new ArrayList<>();
    private final List<V> shownEntries = new ArrayList<>();

    public ScrollableItemStackSelectorElement(ISpatial spatial, int slotColumns, SelectorModel<V> selectorModel) {
        super(Spatials.copy(spatial).width(slotColumns * SLOT_SIZE + SCROLLBAR_SPACE));
        this.slotColumns = slotColumns;
        this.selectorModel = selectorModel;
        this.buildElements();
    }

    public SelectorModel<V> getSelectorModel() {
        return this.selectorModel;
    }

    public int getSlotColumns() {
        return this.slotColumns;
    }

    public List<SelectableFakeItemSlotElement<?>> getSlotElements() {
        return Collections.unmodifiableList(this.slots);
    }

    /**
     * The entries the slots were last built from, in slot order.
     */
    public List<V> getShownEntries() {
        return Collections.unmodifiableList(this.shownEntries);
    }

    public V getSelectedEntry() {
        return this.selectorModel.getSelectedElement();
    }

    public void clearSelection() {
        this.selectorModel.clearSelection();
    }

    /**
     * Builds the slots again from the model's entries.
     */
    public void refreshElements() {
        this.removeAllElements();
        this.buildElements();
        ScreenLayout.requestLayout();
    }

    private void buildElements() {
        this.slots.clear();
        this.shownEntries.clear();
        List<V> entries = this.selectorModel.getEntries();
        for (int index = 0; index < entries.size(); index++) {
            V entry = entries.get(index);
            int column = index % this.slotColumns;
            int row = index / this.slotColumns;
            SelectableFakeItemSlotElement<?> slot = new SelectableFakeItemSlotElement<>(
                    Spatials.positionXY(column * SLOT_SIZE, row * SLOT_SIZE).size(SLOT_SIZE, SLOT_SIZE),
                    entry::getDisplayStack,
                    ScreenTextures.INSET_ITEM_SLOT_BACKGROUND,
                    ScreenTextures.INSET_DISABLED_ITEM_SLOT_BACKGROUND,
                    entry.isDisabled()
            );
            slot.whenClicked(isDisabled -> this.selectorModel.onSelect(slot, entry, isDisabled));
            slot.setSelected(() -> this.selectorModel.getSelectedElement() == entry);
            // Runs after the defaults above, so the entry can replace them.
            entry.adjustSlot(slot);
            this.addElement(slot);
            this.slots.add(slot);
            this.shownEntries.add(entry);
        }
    }

    /**
     * One entry of the grid: the stack its slot shows (asked again every frame) and whether it is
     * disabled.
     */
    public static class ItemSelectorEntry {

        private final ItemStack displayStack;
        private final Supplier<Boolean> disabled;

        public ItemSelectorEntry(ItemStack displayStack, Supplier<Boolean> disabled) {
            this.displayStack = displayStack == null ? ItemStack.f_41583_ : displayStack;
            this.disabled = disabled == null ? () -> false : disabled;
        }

        public ItemStack getDisplayStack() {
            return this.displayStack;
        }

        public Supplier<Boolean> isDisabled() {
            return this.disabled;
        }

        /**
         * Called once the entry's slot is made; entries set their tooltip or click here.
         */
        public void adjustSlot(FakeItemSlotElement<?> slot) {
        }

    }

    /**
     * The entries of a grid and the selected one. Selecting records the entry, disabled or not;
     * subclasses decide what else a pick does.
     */
    public static abstract class SelectorModel<E extends ItemSelectorEntry> {

        private E selectedElement;

        public abstract List<E> getEntries();

        public void onSelect(FakeItemSlotElement<?> slot, E entry, boolean isDisabled) {
            this.selectedElement = entry;
        }

        public E getSelectedElement() {
            return this.selectedElement;
        }

        public void setSelectedElement(E selectedElement) {
            this.selectedElement = selectedElement;
        }

        public void clearSelection() {
            this.selectedElement = null;
        }

    }

}
