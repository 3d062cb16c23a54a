/*
 * Block entity for a tool vise that keeps a pickaxe in a one-slot container and other items in an
 * OverSizedInventory built with six as its size argument. Both containers report every edit back
 * through this tile's m_6596_, which marks the block for saving and pushes a block update to
 * clients. The update packet and update tag both carry the full saved data. Saving always writes
 * the inventory's own format plus a pickaxeInput tag, while loading also accepts an older flat
 * Items list. Opening the block builds a ToolViseContainerMenu from the level, position and player
 * inventory.
 */
package selnenor.vault.block.entity;

import selnenor.vault.container.ToolViseContainerMenu;
import selnenor.vault.container.oversized.OverSizedInventory;
import selnenor.vault.init.ModBlocks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

public class ToolViseTile extends BlockEntity implements MenuProvider {

    /**
     * The change callback routes inventory edits into this tile's m_6596_; the validity check
     * passed in accepts any player.
     */
    private final OverSizedInventory inventory = new OverSizedInventory(6, s -> m_6596_(), player -> true);

    // Forwards changes of the pickaxe slot to the tile entity
    private final SimpleContainer pickaxeInput = new SimpleContainer(1) {
        @Override
        public void m_6596_() {
            super.m_6596_();
            ToolViseTile.this.m_6596_();
        }
    };

    public boolean stillValid(Player player) {
        // A menu stays usable only while the level still holds this very instance at its position,
        // so breaking or replacing the block invalidates it.
        if (f_58857_ != null && f_58857_.m_7702_(f_58858_) == this) {
            return inventory.m_6542_(player);
        }

        return false;
    }

    public ToolViseTile(BlockPos pos, BlockState state) {
        super(ModBlocks.TOOL_VISE_TILE_ENTITY, pos, state);
    }

    public OverSizedInventory getInventory() {
        return this.inventory;
    }

    public SimpleContainer getPickaxeInput() {
        return this.pickaxeInput;
    }

    @Override
    public Component m_5446_() {
        return new TranslatableComponent("container.the_vault.tool_vise");
    }

    @Override
    public void m_6596_() {
        if (this.f_58857_ != null) {
            // Flag 2 sends the update to clients without changing the state; with no level set,
            // neither this nor the parent's marking runs.
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 2);
            super.m_6596_();
        }
    }

    private int getSize() {
        // Slot count of the older flat layout: the pickaxe slot followed by every inventory slot.
        return this.pickaxeInput.m_6643_() + this.inventory.m_6643_();
    }

    @Override
    public void m_142466_(@NotNull CompoundTag compound) {
        super.m_142466_(compound);

        final NonNullList<ItemStack> stacks = NonNullList.m_122780_(this.getSize(), ItemStack.f_41583_);

        // An Items list marks the older flat layout, where entry 0 is the pickaxe and entry i goes
        // to inventory slot i - 1; without it, each part is read from its own key.
        if (compound.m_128441_("Items")) {
            ContainerHelper.m_18980_(compound, stacks);
            this.pickaxeInput.m_6836_(0, stacks.get(0));

            for (int i = 1; i < stacks.size(); i++) {
                this.inventory.m_6836_(i - 1, stacks.get(i));
            }
        } else {
            this.inventory.load(compound);
            this.pickaxeInput.m_6836_(0, ItemStack.m_41712_(compound.m_128469_("pickaxeInput")));
        }
    }

    @Override
    public void m_183515_(@NotNull CompoundTag compound) {
        super.m_183515_(compound);

        this.inventory.save(compound);
        // A copy of the pickaxe is always written, even when the slot is empty, so load can rely
        // on pickaxeInput; the flat Items form is never written back.
        compound.m_128365_("pickaxeInput", this.pickaxeInput.m_8020_(0).m_41777_().serializeNBT());
    }

    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet's tag comes from the same saving path used for disk, so clients receive the
        // pickaxe and inventory just as m_183515_ writes them.
        return ClientboundBlockEntityDataPacket.m_195642_(this, BlockEntity::m_187482_);
    }

    @NotNull
    @Override
    public CompoundTag m_5995_() {
        // Same data as the packet, so the first chunk sync and later updates give clients matching
        // contents.
        return this.m_187482_();
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory inv, Player player) {
        // No menu is made before the tile has a level, since the menu is built from the level and
        // position.
        if (m_58904_() == null) {
            return null;
        }

        return new ToolViseContainerMenu(containerId, m_58904_(), m_58899_(), inv);
    }

    public ItemStack getPickaxe() {
        return this.pickaxeInput.m_8020_(0);
    }

    @Override
    public Packet m_183216_() {
        return this.getUpdatePacket();
    }

}
