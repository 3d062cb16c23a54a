// Stand-in for Minecraft 1.18.2: net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket (only what the mod uses).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

import javax.annotation.Nullable;
import java.util.BitSet;

public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final int x;
    private final int z;

    /**
     * This stub keeps only the chunk coordinates and ignores the light engine, light masks and
     * edge flag, which the real packet serializes.
     */
    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine lightEngine, @Nullable BitSet skyLight, @Nullable BitSet blockLight, boolean trustEdges) {
        this.x = chunk.m_7697_().f_45578_;
        this.z = chunk.m_7697_().f_45579_;
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeInt(this.x);
        buf.writeInt(this.z);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
    }
}
