package selnenor.vault.container.inventory;

import selnenor.vault.block.entity.CardEssenceExtractorTileEntity;
import selnenor.vault.container.oversized.OverSizedSlotContainer;
import selnenor.vault.container.oversized.OverSizedTabSlot;
import selnenor.vault.container.slot.RecipeOutputSlot;
import selnenor.vault.container.slot.TabSlot;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.CardItem;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Menu of the card essence extractor: the card input, the card juice input, the card one tier up
 * as output, and the player inventory below. Taking the output pays the upgrade from the juice and
 * uses up one card of the input.
 */
public class CardEssenceExtractorContainer extends OverSizedSlotContainer {
    /** Card input, juice input and output come first; the player's slots follow. */
    private static final int TILE_SLOTS = 3;
    private static final int INPUT_SLOTS = 2;

    private final CardEssenceExtractorTileEntity tile;

    public CardEssenceExtractorContainer(int id, Inventory inventory, CardEssenceExtractorTileEntity tile) {
        // The extractor has no registered menu type.
        super(null, id, inventory.f_35978_);
        this.tile = tile;

        this.m_38897_(new OverSizedTabSlot(tile.getCardInput(), 0, 35, 35).setFilter(stack -> stack.m_41720_() instanceof CardItem));
        this.m_38897_(new OverSizedTabSlot(tile.getEssenceInput(), 0, 56, 35).setFilter(stack -> stack.m_150930_(ModItems.CARD_JUICE)));
        this.m_38897_(new RecipeOutputSlot(tile.getOutput(), 0, 116, 35) {
            @Override
            public boolean m_8010_(Player player) {
                // Only an upgrade the juice pays for can be taken.
                return this.m_6657_() && tile.canUpgrade();
            }

            @Override
            public void m_142406_(Player player, ItemStack stack) {
                tile.payUpgrade();
                super.m_142406_(player, stack);
            }
        });

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                this.m_38897_(new TabSlot(inventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            this.m_38897_(new TabSlot(inventory, column, 8 + column * 18, 142));
        }
    }

    public CardEssenceExtractorTileEntity getTileEntity() {
        return this.tile;
    }

    @Override
    public boolean m_6875_(Player player) {
        return this.tile.getCardInput().m_6542_(player);
    }

    @Override
    public void m_38946_() {
        // The output preview follows the card input before the slots are compared and sent.
        this.tile.getOutput();
        super.m_38946_();
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        // The output is only taken by hand, so its payment always runs.
        if (index == INPUT_SLOTS || !slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        boolean moved = index < INPUT_SLOTS
                ? this.moveOverSizedItemStackTo(stack, slot, TILE_SLOTS, this.f_38839_.size(), true)
                : this.moveOverSizedItemStackTo(stack, slot, 0, INPUT_SLOTS, false);
        if (!moved) {
            return ItemStack.f_41583_;
        }
        // The inputs hand out copies of their stacks, so what is left is put back.
        slot.m_5852_(stack.m_41619_() ? ItemStack.f_41583_ : stack);
        return original;
    }
}
