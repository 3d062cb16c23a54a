/*
 * Builds the transmog table menu and keeps its result slot current. The player's 36 inventory
 * slots come first, so the gear slot is menu index 36 and the result is 37. Any change to the
 * gear, the chosen model or the table's slots calls updateOutput, which copies the gear with its
 * model attribute swapped. That happens only when the gear has no refusal and the model belongs to
 * the same item. Taking the result empties the gear slot, and closing the menu discards the
 * result.
 */
package selnenor.vault.container;

import selnenor.vault.block.TransmogTableBlock;
import selnenor.vault.block.entity.TransmogTableTileEntity;
import selnenor.vault.container.inventory.TransmogTableInventory;
import selnenor.vault.container.slot.RecipeOutputSlot;
import selnenor.vault.container.slot.TabSlot;
import selnenor.vault.container.spi.AbstractElementContainer;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.gear.marks.GearAction;
import selnenor.vault.gear.marks.GearRules;
import selnenor.vault.init.ModContainers;
import selnenor.vault.init.ModDynamicModels;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.world.data.DiscoveredModelsData;

import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The transmog table menu. The player's inventory comes first (the screen labels the first slot
 * with the inventory's name), then the table's gear slot and its result slot. Picking a discovered
 * model selects it; the result is then a copy of the gear wearing that model, and taking the result
 * uses up the gear.
 */
public class TransmogTableContainer extends AbstractElementContainer {
    private static final int INVENTORY_X = 133;
    private static final int INVENTORY_Y = 105;
    private static final int HOTBAR_Y = 163;
    private static final int GEAR_X = 203;
    private static final int OUTPUT_X = 255;
    /**
     * Both table slots share this row: the gear at x 203 and the result at x 255.
     */
    private static final int TABLE_SLOTS_Y = 44;

    private final BlockPos tilePos;
    @Nullable
    private final TransmogTableTileEntity tile;
    private final TransmogTableInventory tableInventory;
    private final Slot gearSlot;
    @Nullable
    private ResourceLocation selectedModelId;

    public TransmogTableContainer(int id, Level level, BlockPos pos, Inventory inventory) {
        super(ModContainers.TRANSMOG_TABLE_CONTAINER, id, inventory.f_35978_);
        this.tilePos = pos;
        this.tile = level.m_7702_(pos) instanceof TransmogTableTileEntity table ? table : null;
        // When no table is found, an unattached inventory backs the two table slots so the menu
        // can still be built.
        this.tableInventory = this.tile != null ? this.tile.getInternalInventory() : new TransmogTableInventory();

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                this.m_38897_(new Slot(inventory, 9 + row * 9 + column, INVENTORY_X + column * 18, INVENTORY_Y + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            this.m_38897_(new Slot(inventory, column, INVENTORY_X + column * 18, HOTBAR_Y));
        }

        // Accepts only vault gear, one item at a time. Any change to it rebuilds the result.
        this.gearSlot = this.m_38897_(new TabSlot(this.tableInventory, this.tableInventory.gearSlotIndex(), GEAR_X, TABLE_SLOTS_Y) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return stack.m_41720_() instanceof VaultGearItem;
            }

            @Override
            public int m_6641_() {
                return 1;
            }

            @Override
            public void m_6654_() {
                super.m_6654_();
                TransmogTableContainer.this.updateOutput();
            }
        });
        this.m_38897_(new RecipeOutputSlot(this.tableInventory, this.tableInventory.outputSlotIndex(), OUTPUT_X, TABLE_SLOTS_Y) {
            @Override
            public void m_142406_(Player player, ItemStack stack) {
                // Taking the restyled copy uses up the gear it was made from.
                TransmogTableContainer.this.tableInventory.m_6836_(TransmogTableContainer.this.tableInventory.gearSlotIndex(), ItemStack.f_41583_);
                super.m_142406_(player, stack);
                TransmogTableContainer.this.updateOutput();
            }
        });
    }

    /** Why this gear's look can't be changed, if it can't (corrupted or unidentified gear). */
    public static Optional<GearRules.Refusal> transmogRefusal(ItemStack gear) {
        // An empty stack has no refusal. updateOutput checks for empty gear before it asks.
        if (gear.m_41619_()) {
            return Optional.empty();
        }
        return GearRules.check(GearAction.TRANSMOG, gear);
    }

    public BlockPos getTilePos() {
        return this.tilePos;
    }

    public ItemStack getGearStack() {
        return this.gearSlot.m_7993_();
    }

    @Nullable
    public ResourceLocation getSelectedModelId() {
        return this.selectedModelId;
    }

    /** What the preview shows: the restyled result once there is one, else the gear as it is. */
    public ItemStack getPreviewItemStack() {
        ItemStack output = this.tableInventory.m_8020_(this.tableInventory.outputSlotIndex());
        // With no result, the gear stack is shown as it is, and it may itself be empty.
        return output.m_41619_() ? this.getGearStack() : output;
    }

    /** Selects a model as asked by the client, if the player may use it. */
    public void selectRequestedLook(ResourceLocation modelId) {
        // Only the server-side menu acts on a request. A client-side instance ignores it.
        if (!(this.player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        // The models the player has discovered are read from the level's saved data by the
        // player's UUID. canTransmogModel decides against that set whether this model is allowed.
        Set<ResourceLocation> discovered = DiscoveredModelsData.get(serverPlayer.m_183503_()).getDiscoveredModels(serverPlayer.m_142081_());
        if (TransmogTableBlock.canTransmogModel(serverPlayer, discovered::contains, modelId)) {
            this.selectModelId(modelId);
        }
    }

    public void selectModelId(@Nullable ResourceLocation modelId) {
        // Null clears the choice, and the rebuild then empties the result slot.
        this.selectedModelId = modelId;
        this.updateOutput();
    }

    /** The result is the gear wearing the selected model, when both fit together. */
    private void updateOutput() {
        ItemStack gear = this.getGearStack();
        ItemStack output = ItemStack.f_41583_;
        // All four must hold: there is gear, a model is chosen, the gear has no refusal, and the
        // model's associated item is the gear's item. Otherwise the result is empty.
        if (!gear.m_41619_() && this.selectedModelId != null && transmogRefusal(gear).isEmpty() && this.fitsGear(gear, this.selectedModelId)) {
            // The result is a copy, so the gear in its slot keeps its own model until the result
            // is taken.
            output = gear.m_41777_();
            VaultGearData data = VaultGearData.read(output);
            data.createOrReplaceAttributeValue(ModGearAttributes.GEAR_MODEL, this.selectedModelId);
            data.write(output);
        }
        // The slot is written even when the output is empty, which clears a result left over from
        // earlier gear or an earlier model.
        this.tableInventory.m_6836_(this.tableInventory.outputSlotIndex(), output);
    }

    private boolean fitsGear(ItemStack gear, ResourceLocation modelId) {
        // An unknown model id yields false, as does a model registered for a different item.
        return ModDynamicModels.REGISTRIES.getModelAndAssociatedItem(modelId)
                .map(pair -> pair.getSecond() == gear.m_41720_())
                .orElse(false);
    }

    @Override
    public void m_6199_(Container container) {
        super.m_6199_(container);
        // Changes reported by the table's slots also rebuild the result.
        this.updateOutput();
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        // These indices follow from the construction order: slots 0 to 26 are the main inventory
        // and 27 to 35 the hotbar.
        int gearIndex = 36;
        int outputIndex = 37;

        if (index == outputIndex) {
            // The result goes into the player's slots from index 35 downward, hotbar first.
            if (!this.m_38903_(stack, 0, 36, true)) {
                return ItemStack.f_41583_;
            }
            // Taking is triggered by hand here with the full copy, which clears the gear. The
            // empty return tells the caller that nothing is left to repeat.
            slot.m_142406_(player, original);
            return ItemStack.f_41583_;
        }
        if (index == gearIndex) {
            if (!this.m_38903_(stack, 0, 36, true)) {
                return ItemStack.f_41583_;
            }
        } else if (!(this.gearSlot.m_5857_(stack) && !this.gearSlot.m_6657_() && this.m_38903_(stack, gearIndex, gearIndex + 1, false))) {
            // Main-inventory stacks (0 to 26) go to the hotbar and hotbar stacks (27 to 35) go to
            // the main inventory.
            boolean moved = index < 27
                    ? this.m_38903_(stack, 27, 36, false)
                    : this.m_38903_(stack, 0, 27, false);
            if (!moved) {
                return ItemStack.f_41583_;
            }
        }
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        // A stack whose count did not change reports empty. Otherwise the pre-move copy is
        // returned.
        return stack.m_41613_() == original.m_41613_() ? ItemStack.f_41583_ : original;
    }

    /** The restyled copy is not kept on the table once the menu closes. */
    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        // Only the result is cleared. The gear stays in the table's inventory.
        this.tableInventory.m_6836_(this.tableInventory.outputSlotIndex(), ItemStack.f_41583_);
    }

    @Override
    public boolean m_6875_(Player player) {
        // A missing table closes the menu. Otherwise the table decides whether the player may keep
        // using it.
        return this.tile != null && this.tile.stillValid(player);
    }
}
