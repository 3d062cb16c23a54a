// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.LightBlock (only what the mod uses).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class LightBlock extends Block {
    public LightBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
