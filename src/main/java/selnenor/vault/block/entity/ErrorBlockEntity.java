/*
 * Block entity that holds the id of a missing block as a string, saves and loads it under the
 * MissingBlockId key, and makes it available to clients through the update tag and packet.
 */
package selnenor.vault.block.entity;

import selnenor.vault.init.ModBlocks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ErrorBlockEntity extends BlockEntity {

    private String missingBlockId = "";

    public ErrorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.ERROR_BLOCK_TILE_ENTITY, pos, state);
    }

    public String getMissingBlockId() {
        return this.missingBlockId;
    }

    public void setMissingBlockId(String missingBlockId) {
        this.missingBlockId = missingBlockId;
        this.m_6596_();
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // The id is read without a presence check, so the stored string always replaces the
        // current value.
        this.missingBlockId = tag.m_128461_("MissingBlockId");
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128359_("MissingBlockId", this.missingBlockId);
    }

    @Override
    public CompoundTag m_5995_() {
        // The update tag is the entity's full saved data, so clients also receive MissingBlockId.
        return this.m_187482_();
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Nullable
    @Override
    public Packet m_183216_() {
        // Delegates to getUpdatePacket, which builds the packet from this entity.
        return getUpdatePacket();
    }
}
