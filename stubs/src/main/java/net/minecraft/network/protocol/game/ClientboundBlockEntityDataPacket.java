// Stand-in for Minecraft 1.18.2: net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket (only what the mod uses).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import java.util.function.Function;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final BlockEntityType<?> type;
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(BlockPos pos, BlockEntityType<?> type, CompoundTag tag) {
        this.pos = pos;
        this.type = type;
        this.tag = tag.m_128456_() ? null : tag;
    }

    /** create(BlockEntity, Function) */
    public static ClientboundBlockEntityDataPacket m_195642_(BlockEntity blockEntity, Function<BlockEntity, CompoundTag> dataGetter) {
        return new ClientboundBlockEntityDataPacket(blockEntity.m_58899_(), blockEntity.m_58903_(), dataGetter.apply(blockEntity));
    }

    /** create(BlockEntity): carries the block entity update tag */
    public static ClientboundBlockEntityDataPacket m_195640_(BlockEntity blockEntity) {
        return m_195642_(blockEntity, BlockEntity::m_5995_);
    }

    /** getTag */
    public CompoundTag m_131708_() {
        return this.tag;
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        // Unlike Minecraft, the block entity type's registry id is not written between the
        // position and the tag.
        buf.m_130064_(this.pos);
        buf.m_130079_(this.tag);
    }

    /**
     * Does nothing here, whereas Minecraft hands the packet to the listener's block entity data
     * handler.
     */
    @Override
    public void m_5797_(ClientGamePacketListener listener) {
    }
}
