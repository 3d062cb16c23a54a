/*
 * Holds an alchemy table's one-slot potion inventory, saves it in block data, mirrors it to
 * clients and opens an AlchemyTableContainer for players. Any slot change marks the entity
 * changed. Crafting and handing the item back also send a block update, so watchers see the slot.
 * stillValid turns false once the block entity is replaced or the player is more than 8 blocks
 * from the block centre.
 */
package selnenor.vault.block.entity;

import selnenor.vault.container.AlchemyTableContainer;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.EntityHelper;
import selnenor.vault.util.nbt.NBTHelper;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class AlchemyTableTileEntity extends BlockEntity implements MenuProvider {
    /**
     * NBT key under which the slot list is written and read.
     */
    private static final String LEFT_INSIDE = "inventory";
    private static final double MAX_USE_DISTANCE_SQUARED = 64.0D;

    /**
     * Its change hook also runs the table's own, so any edit to the slot marks the block entity as
     * changed and due to be saved.
     */
    private final SimpleContainer leftInside = new SimpleContainer(1) {

        @Override
        public void m_6596_() {
            super.m_6596_();
            AlchemyTableTileEntity.this.m_6596_();
        }
    };

    public AlchemyTableTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.ALCHEMY_TABLE_TILE_ENTITY, pos, state);
    }

    /**
     * Returns the same container that getInventory returns.
     */
    public SimpleContainer getLeftInside() {
        return this.leftInside;
    }

    /** The table's one-slot inventory, the potion in slot 0. */
    public SimpleContainer getInventory() {
        return this.leftInside;
    }

    /**
     * The table works its potion: it is saved and its block update is sent, so watchers see the
     * changed potion.
     */
    public void startCrafting() {
        this.m_6596_();
        // flag 2: send the block update to clients
        if (this.f_58857_ != null)
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 2);
    }

    public ItemStack getShownItem() {
        return this.leftInside.m_8020_(0);
    }

    public void handBackLeftInside(ServerPlayer player) {
        // The whole stack is taken out of slot 0; an empty slot ends the call with no save and no
        // update.
        ItemStack left = this.leftInside.m_8016_(0);
        if (left.m_41619_())
            return;

        EntityHelper.giveItem(player, left);

        this.m_6596_();
        // flag 2: send the block update to clients
        if (this.f_58857_ != null)
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 2);
    }

    public boolean stillValid(Player pPlayer) {
        if (this.f_58857_ == null) {
            return false;
        } else if (this.f_58857_.m_7702_(this.f_58858_) != this) {
            return false;
        } else {
            // Compares the squared distance to the block centre with 64, that is 8 blocks: a
            // player 9 blocks away gives 81 and is refused, while one exactly 8 away still passes.
            return !(pPlayer.m_20275_(
                    (double) this.f_58858_.m_123341_() + 0.5D,
                    (double) this.f_58858_.m_123342_() + 0.5D,
                    (double) this.f_58858_.m_123343_() + 0.5D
            ) > 64.0D);
        }
    }

    public Component m_5446_() {
        // The menu title is the block's own name.
        return this.m_58900_().m_60734_().m_49954_();
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // 10 is the compound tag type id
        NBTHelper.deserializeSimpleContainer(this.leftInside, tag.m_128437_(LEFT_INSIDE, 10));
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // An empty slot writes no key at all, so an empty table's saved tag carries no inventory
        // list.
        if (!this.leftInside.m_7983_())
            tag.m_128365_(LEFT_INSIDE, NBTHelper.serializeSimpleContainer(this.leftInside));
    }

    @Override
    public CompoundTag m_5995_() {
        // Clients receive the same data the save path writes, so the slot contents reach them.
        return this.m_187482_();
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inv, Player player) {
        // With no level set no menu can be built, so null is returned.
        if (this.m_58904_() == null)
            return null;

        return new AlchemyTableContainer(id, this.m_58904_(), this.m_58899_(), inv);
    }

    @Nullable
    public Packet m_183216_() {
        // Routes the generic update packet request to getUpdatePacket.
        return (Packet) this.getUpdatePacket();
    }
}
