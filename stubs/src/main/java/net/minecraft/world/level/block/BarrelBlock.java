// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.BarrelBlock (only what the mod uses).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * Minecraft's barrel is a BaseEntityBlock with a block entity; this stub is a plain Block without
 * one.
 */
public class BarrelBlock extends Block {
    public static final DirectionProperty f_49042_ = BlockStateProperties.f_61372_;
    public static final BooleanProperty f_49043_ = BooleanProperty.m_61465_("open");

    public BarrelBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_49042_, Direction.NORTH).m_61124_(f_49043_, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_49042_, f_49043_);
    }
}
