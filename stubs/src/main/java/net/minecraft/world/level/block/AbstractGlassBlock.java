// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.AbstractGlassBlock (only what the mod uses).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class AbstractGlassBlock extends HalfTransparentBlock {
    protected AbstractGlassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
