package selnenor.vault.block.entity;

import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A pedestal showing one item. Inside a vault it is a treasure pedestal whose item is taken, not
 * placed; elsewhere players put one item on it and take it back. The item slowly turns (client).
 */
public class TreasurePedestalTileEntity extends BlockEntity {
    private ItemStack contained = ItemStack.f_41583_;
    private int spin;

    public TreasurePedestalTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.TREASURE_PEDESTAL_TILE_ENTITY, pos, state);
    }

    public ItemStack getContained() {
        return this.contained;
    }

    public void setContained(ItemStack contained) {
        this.contained = contained;
        this.m_6596_();
        if (this.f_58857_ != null) {
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
    }

    /** A pedestal standing in a vault only gives its treasure out. */
    public boolean isVaultPedestal() {
        return this.f_58857_ != null && VaultUtils.isVaultLevel(this.f_58857_);
    }

    public int getSpin() {
        return this.spin;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, TreasurePedestalTileEntity tile) {
        if (level.m_5776_()) {
            tile.spin++;
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.contained = ItemStack.m_41712_(tag.m_128469_("Contained"));
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("Contained", this.contained.m_41739_(new CompoundTag()));
    }

    @Override
    public CompoundTag m_5995_() {
        return this.m_187482_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_183216_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
