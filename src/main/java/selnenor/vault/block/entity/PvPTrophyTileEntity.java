/*
 * Stores a trophy's owner UUID, owner name and an int time. It writes them into a block entity tag
 * under OwnerUUID, OwnerName and Time, and reads them back from it. The save and load overrides
 * route through writeToEntityTag and loadFromNBT.
 */
package selnenor.vault.block.entity;

import selnenor.vault.init.ModBlocks;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class PvPTrophyTileEntity extends BlockEntity {
    protected UUID ownerUUID;
    protected String ownerNickname;
    protected int time;

    public PvPTrophyTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.PVP_TROPHY_TILE_ENTITY, pos, state);
    }

    public UUID getOwnerUUID() {
        return this.ownerUUID;
    }

    public String getOwnerNickname() {
        return this.ownerNickname;
    }

    public int getTime() {
        return this.time;
    }

    public void loadFromNBT(CompoundTag nbt) {
        if (nbt.m_128441_("OwnerUUID")) {
            // UUID.fromString throws IllegalArgumentException on a malformed string, which stops
            // the load before OwnerName and Time are read.
            this.ownerUUID = UUID.fromString(nbt.m_128461_("OwnerUUID"));
        }

        if (nbt.m_128441_("OwnerName")) {
            this.ownerNickname = nbt.m_128461_("OwnerName");
        }

        if (nbt.m_128441_("Time")) {
            this.time = nbt.m_128451_("Time");
        }
    }

    public void writeToEntityTag(CompoundTag nbt) {
        // Null owner fields are skipped rather than written, so a fresh trophy writes only Time,
        // which is 0.
        if (this.ownerUUID != null) {
            nbt.m_128359_("OwnerUUID", this.ownerUUID.toString());
        }

        if (this.ownerNickname != null) {
            nbt.m_128359_("OwnerName", this.ownerNickname);
        }

        nbt.m_128405_("Time", this.time);
    }

    protected void m_183515_(@Nonnull CompoundTag nbt) {
        // The parent's data is written first, then the trophy keys go into the same tag.
        super.m_183515_(nbt);
        this.writeToEntityTag(nbt);
    }

    public void m_142466_(@Nonnull CompoundTag nbt) {
        super.m_142466_(nbt);
        this.loadFromNBT(nbt);
    }

    @Nonnull
    public CompoundTag m_5995_() {
        return this.m_187480_();
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Nullable
    public Packet<ClientGamePacketListener> m_183216_() {
        // Delegates to getUpdatePacket, which builds the packet from this block entity.
        return this.getUpdatePacket();
    }
}
