/*
 * Holds an altar's current god task and a completed flag, saves both with the tile and mirrors
 * them to clients. Each setter marks the tile changed and pushes an update, so clients see a new
 * task or completion without waiting for a chunk resend.
 */
package selnenor.vault.block.base;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.task.GodAltarTask;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The tile of a god altar: the god's task a player took on here, and whether the altar is done.
 */
public abstract class GodAltarTileEntity extends BlockEntity {
    @Nullable
    private GodAltarTask task;
    private boolean completed;

    protected GodAltarTileEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Nullable
    public GodAltarTask getTask() {
        return this.task;
    }

    public void setTask(@Nullable GodAltarTask task) {
        this.task = task;
        this.sync();
    }

    public boolean isCompleted() {
        return this.completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
        this.sync();
    }

    protected void sync() {
        this.m_6596_();
        if (this.f_58857_ != null) {
            // Old and new state passed are identical, so the call only asks clients to refresh
            // this tile's data; the null check covers a tile not yet in a level.
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.completed = tag.m_128471_("Completed");
        // A task that reads as another task type, or an empty read, leaves the altar with no task
        // rather than failing the load.
        this.task = Adapters.TASK.readNbt(tag.m_128423_("Task")).orElse(null) instanceof GodAltarTask saved ? saved : null;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128379_("Completed", this.completed);
        // The Task key is written only when the adapter yields a tag, so a later load may find it
        // absent.
        Adapters.TASK.writeNbt(this.task).ifPresent(taskTag -> tag.m_128365_("Task", taskTag));
    }

    @Override
    public CompoundTag m_5995_() {
        // The update tag is the full saved data, so both fields reach the client.
        return this.m_187482_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_183216_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
