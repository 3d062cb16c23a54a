// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.OreBlock (only what the mod uses).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class OreBlock extends Block {
    public OreBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
