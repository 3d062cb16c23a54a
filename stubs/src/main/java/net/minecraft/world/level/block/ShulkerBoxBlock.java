// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.ShulkerBoxBlock (only what the mod uses).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class ShulkerBoxBlock extends Block {
    public ShulkerBoxBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
