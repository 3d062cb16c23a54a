/*
 * Builds the grid of looks a gear piece can take: the model's getEntries turns the gear stack, the
 * discovered ids and the filter into one entry per allowed model, each drawn as a copy of the gear
 * carrying that model id. The element itself only watches for change: each update it compares the
 * gear's item and a copy of the discovered set with what it saw last, and rebuilds the grid
 * through refreshElements when either differs. The picked id lives on the model, and every entry
 * reads it through a supplier, so the highlight follows the pick and survives rebuilds.
 */
package selnenor.vault.client.gui.framework.element;

import selnenor.vault.client.gui.framework.render.Tooltips;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.dynamodel.DynamicModel;
import selnenor.vault.dynamodel.registry.DynamicModelRegistry;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModDynamicModels;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.util.function.ObservableSupplier;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The looks a gear piece may take: a grid of the models of the gear's item that the player has
 * discovered and that the filter lets through, each shown as the gear wearing that model. Picking
 * one hands its model id to the callback and keeps it lit (also across refreshes). The grid
 * rebuilds itself when the gear's item or the discovered models change, and on
 * {@link #refreshElements()} (for a new filter).
 */
public class DiscoveredModelSelectElement<E extends DiscoveredModelSelectElement<E>> extends ScrollableItemStackSelectorElement<E, DiscoveredModelSelectElement.DiscoveredModelEntry> {

    /**
     * Reduced to the item (null when there is no stack or m_41619_ flags it), so changes to the
     * stack's other data, such as its current model, do not rebuild the grid.
     */
    private final ObservableSupplier<Item> gearItem;
    /**
     * Compared as an immutable copy with null turned into an empty set, so ids added to the
     * caller's own set in place still count as a change.
     */
    private final ObservableSupplier<Set<ResourceLocation>> discoveredModels;

    public DiscoveredModelSelectElement(ISpatial spatial, int slotColumns, Supplier<ItemStack> gearStack, Supplier<Set<ResourceLocation>> discoveredModels,
                                        Supplier<BiFunction<Item, ResourceLocation, Boolean>> filter, Consumer<ResourceLocation> onSelect) {
        // The model gets the raw suppliers and reads them on every rebuild; the two observable
        // suppliers below only decide when a rebuild is due.
        super(spatial, slotColumns, new DiscoveredModelSelectorModel(gearStack, discoveredModels, filter, onSelect));
        this.gearItem = ObservableSupplier.of(() -> {
            ItemStack stack = gearStack.get();
            return stack == null || stack.m_41619_() ? null : stack.m_41720_();
        }, Objects::equals);
        this.discoveredModels = ObservableSupplier.of(() -> {
            Set<ResourceLocation> discovered = discoveredModels.get();
            return discovered == null ? Set.of() : Set.copyOf(discovered);
        }, Objects::equals);
        // The no-op callbacks are there only for what ifChanged does to the observable supplier
        // itself; nothing is refreshed here.
        this.gearItem.ifChanged(item -> {});
        this.discoveredModels.ifChanged(discovered -> {});
    }

    /**
     * The model id picked last, or null.
     */
    public ResourceLocation getSelectedModelId() {
        // The cast holds because this class passes a DiscoveredModelSelectorModel to its super
        // constructor.
        return ((DiscoveredModelSelectorModel) this.selectorModel).selectedModelId;
    }

    @Override
    public void onUpdate() {
        super.onUpdate();
        // Both flags are read into locals before ifChanged runs on either supplier, so neither
        // result is lost and both are always checked.
        boolean gearChanged = this.gearItem.hasChanged();
        boolean discoveredChanged = this.discoveredModels.hasChanged();
        this.gearItem.ifChanged(item -> {});
        this.discoveredModels.ifChanged(discovered -> {});
        if (gearChanged || discoveredChanged) {
            this.refreshElements();
        }
    }

    /**
     * One cell of the grid: the gear wearing one model, with that model's display name as its
     * tooltip.
     */
    public static class DiscoveredModelEntry extends ScrollableItemStackSelectorElement.ItemSelectorEntry {

        private final ResourceLocation modelId;
        private final Component displayName;
        private final Supplier<ResourceLocation> selectedModelId;

        public DiscoveredModelEntry(ItemStack displayStack, ResourceLocation modelId, Component displayName, Supplier<ResourceLocation> selectedModelId) {
            // Entries are never disabled on their own account; a cell shows as selected only
            // through adjustSlot.
            super(displayStack, () -> false);
            this.modelId = modelId;
            this.displayName = displayName;
            this.selectedModelId = selectedModelId;
        }

        public ResourceLocation getModelId() {
            return this.modelId;
        }

        @Override
        public void adjustSlot(FakeItemSlotElement<?> slot) {
            if (slot instanceof SelectableFakeItemSlotElement<?> selectable) {
                // Compared on every check against the model's current pick, so picking another
                // cell moves the highlight without rebuilding entries.
                selectable.setSelected(() -> this.modelId.equals(this.selectedModelId.get()));
            }
            // Setting a tooltip makes FakeItemSlotElement show this name instead of the stack's
            // own tooltip.
            slot.tooltip(Tooltips.single(() -> this.displayName));
        }

    }

    /**
     * Holds the pick and builds entries from the suppliers every time getEntries is called.
     */
    public static class DiscoveredModelSelectorModel extends ScrollableItemStackSelectorElement.SelectorModel<DiscoveredModelEntry> {

        private final Supplier<ItemStack> gearStack;
        private final Supplier<Set<ResourceLocation>> discoveredModels;
        private final Supplier<BiFunction<Item, ResourceLocation, Boolean>> filter;
        private final Consumer<ResourceLocation> onSelect;
        /**
         * Null until the first enabled pick; kept across getEntries calls, as entries only read
         * it.
         */
        private ResourceLocation selectedModelId;

        public DiscoveredModelSelectorModel(Supplier<ItemStack> gearStack, Supplier<Set<ResourceLocation>> discoveredModels,
                                            Supplier<BiFunction<Item, ResourceLocation, Boolean>> filter, Consumer<ResourceLocation> onSelect) {
            this.gearStack = gearStack;
            this.discoveredModels = discoveredModels;
            this.filter = filter;
            this.onSelect = onSelect;
        }

        @Override
        public List<DiscoveredModelEntry> getEntries() {
            List<DiscoveredModelEntry> entries = new ArrayList<>();
            ItemStack gear = this.gearStack.get();
            // No gear, or a stack m_41619_ flags, gives an empty grid rather than an error.
            if (gear == null || gear.m_41619_()) {
                return entries;
            }
            Item item = gear.m_41720_();
            // Items with no associated model registry offer no looks.
            Optional<DynamicModelRegistry<?>> registry = ModDynamicModels.REGISTRIES.getAssociatedRegistry(item);
            if (registry.isEmpty()) {
                return entries;
            }
            Set<ResourceLocation> discovered = this.discoveredModels.get();
            BiFunction<Item, ResourceLocation, Boolean> filter = this.filter.get();
            List<ResourceLocation> modelIds = new ArrayList<>(registry.get().getIds());
            // Sorting by the id's text keeps the grid order stable across rebuilds; for example
            // "a:z" comes before "b:a".
            modelIds.sort(Comparator.comparing(ResourceLocation::toString));
            for (ResourceLocation modelId : modelIds) {
                // One registry holds every armor piece; a piece is a look only for its slot's item.
                if (discovered == null || !discovered.contains(modelId)
                        || !ModDynamicModels.REGISTRIES.getModelAndAssociatedItem(modelId).map(pair -> pair.getSecond() == item).orElse(false)) {
                    continue;
                }
                // A null filter lets every model through; a filter result that is false or null
                // drops it.
                if (filter != null && !Boolean.TRUE.equals(filter.apply(item, modelId))) {
                    continue;
                }
                // An id with no model in the registry still gets a cell, named by its id in gray.
                Optional<? extends DynamicModel<?>> model = registry.get().get(modelId);
                Component name = model.<Component>map(m -> new TextComponent(m.getDisplayName()))
                        .orElseGet(() -> new TextComponent(modelId.toString()).m_130940_(ChatFormatting.GRAY));
                entries.add(new DiscoveredModelEntry(withModel(gear, modelId), modelId, name, () -> this.selectedModelId));
            }
            return entries;
        }

        /**
         * Sets the id as the GEAR_MODEL attribute on the stack from m_41777_, read and written
         * back through VaultGearData, so the cell draws the gear as it would look with that model.
         */
        private static ItemStack withModel(ItemStack gear, ResourceLocation modelId) {
            ItemStack stack = gear.m_41777_();
            VaultGearData data = VaultGearData.read(stack);
            data.createOrReplaceAttributeValue(ModGearAttributes.GEAR_MODEL, modelId);
            data.write(stack);
            return stack;
        }

        @Override
        public void onSelect(FakeItemSlotElement<?> slot, DiscoveredModelEntry entry, boolean isDisabled) {
            // The super call runs even for disabled picks; only the pick and the callback are
            // skipped.
            super.onSelect(slot, entry, isDisabled);
            if (isDisabled) {
                return;
            }
            // Stored before the callback runs, so a callback that calls getSelectedModelId already
            // sees the new id.
            this.selectedModelId = entry.getModelId();
            this.onSelect.accept(entry.getModelId());
        }

    }

}
