package selnenor.vault.container;

import selnenor.vault.block.entity.AlchemyTableTileEntity;
import selnenor.vault.container.spi.AbstractElementContainer;
import selnenor.vault.init.ModContainers;
import selnenor.vault.item.bottle.BottleItem;
import selnenor.vault.item.bottle.PotionEffect;
import selnenor.vault.item.bottle.PotionRolls;
import selnenor.vault.item.bottle.PotionTiers;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The alchemy station menu: the table's single potion slot above the player's inventory. The
 * effect slots of the potion are edited through ServerboundAlchemyStationSlotMessage, which asks
 * canEdit and canPlace here first; the screen asks the same to grey out what would be refused.
 */
public class AlchemyTableContainer extends AbstractElementContainer {
    private static final int POTION_SLOT_X = 75;
    private static final int POTION_SLOT_Y = 26;
    private static final int INVENTORY_X = 8;
    private static final int INVENTORY_Y = 158;
    private static final int HOTBAR_Y = 216;

    private final BlockPos tilePos;
    private final AlchemyTableTileEntity tile;
    private final Slot potionSlot;

    public AlchemyTableContainer(int id, Level level, BlockPos pos, Inventory inventory) {
        super(ModContainers.ALCHEMY_TABLE_CONTAINER, id, inventory.f_35978_);
        this.tilePos = pos;
        this.tile = level.m_7702_(pos) instanceof AlchemyTableTileEntity table ? table : null;
        // Without the table (client side before it has synced), an empty stand-in keeps the slot
        // indices the same on both sides.
        Container potionContainer = this.tile != null ? this.tile.getLeftInside() : new SimpleContainer(1);

        this.potionSlot = this.m_38897_(new Slot(potionContainer, 0, POTION_SLOT_X, POTION_SLOT_Y) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return BottleItem.isPotion(stack);
            }

            @Override
            public int m_6641_() {
                return 1;
            }
        });

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                this.m_38897_(new Slot(inventory, 9 + row * 9 + column, INVENTORY_X + column * 18, INVENTORY_Y + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            this.m_38897_(new Slot(inventory, column, INVENTORY_X + column * 18, HOTBAR_Y));
        }
    }

    /**
     * A potion's effect slot can be edited when there is a potion, it is not bound to a vault
     * (potions are locked while in a vault) and the slot is one the player's tier opens.
     */
    public static boolean canEdit(Player player, ItemStack potion, int slot) {
        return !potion.m_41619_()
                && BottleItem.isPotion(potion)
                && BottleItem.getBoundVault(potion).isEmpty()
                && slot >= 0
                && slot < PotionTiers.slotCountOf(player);
    }

    /**
     * An effect can go into an editable slot when the player has unlocked it and it does not
     * already sit in another of the open slots.
     */
    public static boolean canPlace(Player player, ItemStack potion, int slot, PotionEffect effect) {
        if (!canEdit(player, potion, slot) || !PotionRolls.isUnlocked(player, effect)) {
            return false;
        }
        int openSlots = PotionTiers.slotCountOf(player);
        for (int other = 0; other < openSlots; other++) {
            Optional<PotionEffect> held = BottleItem.getSlotEffect(potion, other);
            if (other != slot && held.isPresent() && held.get() == effect) {
                return false;
            }
        }
        return true;
    }

    public BlockPos getTilePos() {
        return this.tilePos;
    }

    public Slot getPotionSlot() {
        return this.potionSlot;
    }

    public ItemStack getPotion() {
        return this.potionSlot.m_7993_();
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        int end = this.f_38839_.size();
        if (index == 0) {
            if (!this.m_38903_(stack, 1, end, true)) {
                return ItemStack.f_41583_;
            }
        } else if (!(this.potionSlot.m_5857_(stack) && !this.potionSlot.m_6657_() && this.m_38903_(stack, 0, 1, false))) {
            boolean moved = index < 28
                    ? this.m_38903_(stack, 28, end, false)
                    : this.m_38903_(stack, 1, 28, false);
            if (!moved) {
                return ItemStack.f_41583_;
            }
        }
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return stack.m_41613_() == original.m_41613_() ? ItemStack.f_41583_ : original;
    }

    @Override
    public boolean m_6875_(Player player) {
        return this.tile != null && this.tile.stillValid(player);
    }
}
