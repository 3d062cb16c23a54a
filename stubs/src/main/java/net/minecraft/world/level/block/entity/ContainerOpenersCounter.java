// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.entity.ContainerOpenersCounter (only what the mod uses).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import java.util.List;

public abstract class ContainerOpenersCounter {
    private int openCount;

    protected abstract void m_142292_(Level level, BlockPos pos, BlockState state);

    protected abstract void m_142289_(Level level, BlockPos pos, BlockState state);

    protected abstract void m_142148_(Level level, BlockPos pos, BlockState state, int oldCount, int newCount);

    protected abstract boolean m_142718_(Player player);

    public void m_155452_(Player player, Level level, BlockPos pos, BlockState state) {
        int old = this.openCount++;
        // Unlike Minecraft, no container-open game event is sent and no later recheck tick is
        // scheduled.
        if (old == 0) {
            this.m_142292_(level, pos, state);
        }
        this.m_142148_(level, pos, state, old, this.openCount);
    }

    public void m_155468_(Player player, Level level, BlockPos pos, BlockState state) {
        int old = this.openCount--;
        // The count is clamped at zero in this stub, and Minecraft does not clamp it.
        if (this.openCount < 0) {
            this.openCount = 0;
        }
        if (this.openCount == 0 && old > 0) {
            this.m_142289_(level, pos, state);
        }
        this.m_142148_(level, pos, state, old, this.openCount);
    }

    private int getOpenCount(Level level, BlockPos pos) {
        AABB box = new AABB(pos.m_123341_() - 5.0D, pos.m_123342_() - 5.0D, pos.m_123343_() - 5.0D, pos.m_123341_() + 6.0D, pos.m_123342_() + 6.0D, pos.m_123343_() + 6.0D);
        List<Player> players = level.m_6443_(Player.class, box, this::m_142718_);
        return players.size();
    }

    public void m_155476_(Level level, BlockPos pos, BlockState state) {
        int count = this.getOpenCount(level, pos);
        int old = this.openCount;
        if (old != count) {
            boolean nowOpen = count != 0;
            boolean wasOpen = old != 0;
            if (nowOpen && !wasOpen) {
                this.m_142292_(level, pos, state);
            } else if (!nowOpen) {
                this.m_142289_(level, pos, state);
            }
            this.openCount = count;
        }
        this.m_142148_(level, pos, state, old, count);
    }

    public int m_155450_() {
        return this.openCount;
    }
}
