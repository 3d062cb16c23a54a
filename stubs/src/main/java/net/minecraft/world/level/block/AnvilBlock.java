// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.AnvilBlock (only what the mod uses).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class AnvilBlock extends FallingBlock {
    public AnvilBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
