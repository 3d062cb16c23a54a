// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.decoration.HangingEntity (only what the mod uses).
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class HangingEntity extends Entity {
    protected BlockPos f_31698_ = new BlockPos(0, 0, 0);

    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
    }

    public BlockPos m_31748_() {
        return this.f_31698_;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("TileX", this.f_31698_.m_123341_());
        tag.m_128405_("TileY", this.f_31698_.m_123342_());
        tag.m_128405_("TileZ", this.f_31698_.m_123343_());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.f_31698_ = new BlockPos(tag.m_128451_("TileX"), tag.m_128451_("TileY"), tag.m_128451_("TileZ"));
    }

    @Override
    public Packet<?> m_5654_() {
        // Gives null in this stub, whereas Minecraft's concrete hanging entities return a spawn
        // packet for clients.
        return null;
    }
}
