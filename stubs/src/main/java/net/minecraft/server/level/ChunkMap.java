// Stand-in for Minecraft 1.18.2: net.minecraft.server.level.ChunkMap (only what the mod uses).
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

import java.util.ArrayList;
import java.util.List;

public class ChunkMap {
    final ServerLevel f_140133_;
    private final int viewDistance = 10;

    public ChunkMap(ServerLevel level) {
        this.f_140133_ = level;
    }

    /** getPlayers(ChunkPos, boolean onlyOnEdge): players whose view reaches the chunk */
    public List<ServerPlayer> m_183262_(ChunkPos pos, boolean onlyOnEdge) {
        List<ServerPlayer> result = new ArrayList<>();
        for (ServerPlayer player : this.f_140133_.m_6907_()) {
            int px = (int) Math.floor(player.m_20185_()) >> 4;
            int pz = (int) Math.floor(player.m_20189_()) >> 4;
            int distance = Math.max(Math.abs(px - pos.f_45578_), Math.abs(pz - pos.f_45579_));
            if (onlyOnEdge ? distance == this.viewDistance : distance <= this.viewDistance) {
                result.add(player);
            }
        }
        return result;
    }
}
