// Stand-in for Minecraft 1.18.2: net.minecraft.server.level.ServerPlayerGameMode (only what the mod uses).
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;

import javax.annotation.Nullable;

public class ServerPlayerGameMode {
    protected ServerLevel f_9244_;
    protected final ServerPlayer f_9245_;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    @Nullable
    private GameType previousGameModeForPlayer;
    private boolean isDestroyingBlock;
    private BlockPos destroyPos = BlockPos.f_121853_;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.f_9245_ = player;
        this.f_9244_ = player.m_183503_();
    }

    /** changeGameModeForPlayer */
    public boolean m_143473_(GameType type) {
        if (type == this.gameModeForPlayer) {
            return false;
        }
        this.previousGameModeForPlayer = this.gameModeForPlayer;
        this.gameModeForPlayer = type;
        return true;
    }

    /** getGameModeForPlayer */
    public GameType m_9290_() {
        return this.gameModeForPlayer;
    }

    /** setLevel */
    public void m_9260_(ServerLevel level) {
        this.f_9244_ = level;
    }
}
