package selnenor.vault.block.entity;

import selnenor.vault.init.ModBlocks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A team task pillar: it names the task (by id) it stands for, which its renderer shows.
 */
public class TaskPillarTileEntity extends BlockEntity {
    private static final String TASK_KEY = "TaskId";

    @Nullable
    private String taskId;

    public TaskPillarTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.TASK_PILLAR_TILE_ENTITY, pos, state);
    }

    @Nullable
    public String getTaskId() {
        return this.taskId;
    }

    /**
     * The pillar's tint: a colour of its own for each task id (the same id always gives the same
     * colour), or white while no task is set. Only tint index 0 is coloured.
     */
    public int getTintColor(int tintIndex) {
        if (tintIndex != 0 || this.taskId == null) {
            return 0xFFFFFF;
        }
        float hue = Math.floorMod(this.taskId.hashCode(), 360) / 360.0F;
        return java.awt.Color.HSBtoRGB(hue, 0.55F, 1.0F) & 0xFFFFFF;
    }

    public void setTaskId(@Nullable String taskId) {
        this.taskId = taskId;
        this.m_6596_();
        if (this.f_58857_ != null) {
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.taskId = tag.m_128441_(TASK_KEY) ? tag.m_128461_(TASK_KEY) : null;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (this.taskId != null) {
            tag.m_128359_(TASK_KEY, this.taskId);
        }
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
