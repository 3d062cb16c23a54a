package selnenor.vault.client.gui.framework.element;

import selnenor.vault.client.gui.framework.render.Tooltips;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.gear.crafting.recipe.VaultForgeRecipe;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * The recipe picker of a forge station: a grid of the recipes a supplier lists (asked again on
 * every refresh), each shown by the output it gives at the player's vault level. Recipes the
 * unlocked test refuses (asked every frame) are shown disabled, with the recipe's reasons in their
 * tooltip. Picking a recipe hands it to the callback; {@link #getSelectedRecipe()} gives the one
 * picked.
 */
public class CraftingSelectorElement<E extends CraftingSelectorElement<E>> extends ScrollableItemStackSelectorElement<E, CraftingSelectorElement.CraftingEntry> {

    public CraftingSelectorElement(ISpatial spatial, int slotColumns, Supplier<? extends List<? extends VaultForgeRecipe>> recipes,
                                   Predicate<VaultForgeRecipe> unlocked, Consumer<VaultForgeRecipe> onSelect) {
        super(spatial, slotColumns, new CraftingSelectorModel(recipes, unlocked, onSelect));
    }

    /**
     * A picker showing the given number of slot rows at a time.
     */
    public CraftingSelectorElement(ISpatial spatial, int slotColumns, int slotRows, Supplier<? extends List<? extends VaultForgeRecipe>> recipes,
                                   Predicate<VaultForgeRecipe> unlocked, Consumer<VaultForgeRecipe> onSelect) {
        this(Spatials.copy(spatial).height(slotRows * SLOT_SIZE), slotColumns, recipes, unlocked, onSelect);
    }

    /**
     * Builds the slots again, keeping the pick on the recipe with the same id when it is still
     * listed.
     */
    @Override
    public void refreshElements() {
        CraftingEntry selected = this.getSelectedEntry();
        super.refreshElements();
        if (selected == null) {
            return;
        }
        this.clearSelection();
        for (CraftingEntry entry : this.getShownEntries()) {
            if (entry.getRecipe().getId().equals(selected.getRecipe().getId())) {
                this.selectorModel.setSelectedElement(entry);
                return;
            }
        }
    }

    /**
     * The picked recipe, or null when none is picked.
     */
    public VaultForgeRecipe getSelectedRecipe() {
        CraftingEntry entry = this.getSelectedEntry();
        return entry == null ? null : entry.getRecipe();
    }

    public static class CraftingEntry extends ScrollableItemStackSelectorElement.ItemSelectorEntry {

        private final VaultForgeRecipe recipe;

        public CraftingEntry(VaultForgeRecipe recipe, Predicate<VaultForgeRecipe> unlocked) {
            super(recipe.getDisplayOutput(VaultBarOverlay.vaultLevel), () -> !unlocked.test(recipe));
            this.recipe = recipe;
        }

        public VaultForgeRecipe getRecipe() {
            return this.recipe;
        }

        @Override
        public void adjustSlot(FakeItemSlotElement<?> slot) {
            slot.tooltip(Tooltips.multi(() -> {
                ItemStack result = this.getDisplayStack();
                List<Component> lines = new ArrayList<>(result.m_41651_(Minecraft.m_91087_().f_91074_, TooltipFlag.Default.NORMAL));
                this.recipe.addCraftingDisplayTooltip(result, lines);
                if (this.isDisabled().get()) {
                    lines.addAll(this.recipe.getDisabledText());
                }
                return lines;
            }));
        }

    }

    public static class CraftingSelectorModel extends ScrollableItemStackSelectorElement.SelectorModel<CraftingEntry> {

        private final Supplier<? extends List<? extends VaultForgeRecipe>> recipes;
        private final Predicate<VaultForgeRecipe> unlocked;
        private final Consumer<VaultForgeRecipe> onSelect;

        public CraftingSelectorModel(Supplier<? extends List<? extends VaultForgeRecipe>> recipes, Predicate<VaultForgeRecipe> unlocked,
                                     Consumer<VaultForgeRecipe> onSelect) {
            this.recipes = recipes;
            this.unlocked = unlocked == null ? recipe -> true : unlocked;
            this.onSelect = onSelect == null ? recipe -> {} : onSelect;
        }

        @Override
        public List<CraftingEntry> getEntries() {
            List<CraftingEntry> entries = new ArrayList<>();
            List<? extends VaultForgeRecipe> recipes = this.recipes.get();
            if (recipes == null) {
                return entries;
            }
            for (VaultForgeRecipe recipe : recipes) {
                entries.add(new CraftingEntry(recipe, this.unlocked));
            }
            return entries;
        }

        @Override
        public void onSelect(FakeItemSlotElement<?> slot, CraftingEntry entry, boolean isDisabled) {
            super.onSelect(slot, entry, isDisabled);
            this.onSelect.accept(entry.getRecipe());
        }

    }

}
