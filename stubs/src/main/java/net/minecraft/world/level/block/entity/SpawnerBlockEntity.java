// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.entity.SpawnerBlockEntity (only what the mod uses).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class SpawnerBlockEntity extends BlockEntity {
    private final BaseSpawner spawner = new BaseSpawner() {
        @Override
        public void m_142523_(Level level, BlockPos pos, int event) {
            // Uses whatever block is at pos, while Minecraft always sends the event for the
            // spawner block.
            level.m_7696_(pos, level.m_8055_(pos).m_60734_(), event, 0);
        }
    };

    public SpawnerBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.f_58928_, pos, state);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.spawner.m_151328_(this.f_58857_, this.f_58858_, tag);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        this.spawner.m_186381_(tag);
    }

    public BaseSpawner m_59801_() {
        return this.spawner;
    }
}
