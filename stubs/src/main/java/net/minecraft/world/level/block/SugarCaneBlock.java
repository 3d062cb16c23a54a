// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.SugarCaneBlock (only what the mod uses).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class SugarCaneBlock extends Block {
    public static final IntegerProperty f_57164_ = net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61410_;

    /**
     * Unlike the game's sugar cane, this class neither grows on ticks nor checks for water.
     */
    public SugarCaneBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_57164_, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_57164_);
    }
}
