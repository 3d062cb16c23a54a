// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.BeaconBeamBlock (only what the mod uses).
package net.minecraft.world.level.block;

import net.minecraft.world.item.DyeColor;

public interface BeaconBeamBlock {
    DyeColor m_7988_();
}
