// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.BlockAndTintGetter (only what the mod uses).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface BlockAndTintGetter extends BlockGetter {
    default int m_45517_(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY ? layer.f_45718_ : this.m_8055_(pos).m_60791_();
    }
}
