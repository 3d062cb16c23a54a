// Stand-in for Minecraft 1.18.2: net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket (only what the mod uses).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ClientboundBlockUpdatePacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final BlockState blockState;

    public ClientboundBlockUpdatePacket(BlockPos pos, BlockState state) {
        this.pos = pos;
        this.blockState = state;
    }

    public ClientboundBlockUpdatePacket(BlockGetter level, BlockPos pos) {
        this(pos, level.m_8055_(pos));
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        // Only the position is written; the game's packet also writes the block state's id after
        // it.
        buf.m_130064_(this.pos);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
    }
}
