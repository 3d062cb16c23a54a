// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.BushBlock (only what the mod uses).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BushBlock extends Block {
    protected BushBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
