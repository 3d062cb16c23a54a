// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.state.properties.BlockStateProperties (only what the mod uses).
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class BlockStateProperties {
    public static final BooleanProperty f_61448_ = BooleanProperty.m_61465_("powered");
    public static final BooleanProperty f_61362_ = BooleanProperty.m_61465_("waterlogged");
    public static final DirectionProperty f_61372_ = DirectionProperty.m_61549_("facing", Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.UP, Direction.DOWN);
    /**
     * Values keep Direction's declaration order; Minecraft takes north, east, south, west from its
     * horizontal plane.
     */
    public static final DirectionProperty f_61374_ = DirectionProperty.m_61546_("facing", direction -> direction.m_122434_().m_122479_());
    public static final EnumProperty<AttachFace> f_61376_ = EnumProperty.m_61587_("face", AttachFace.class);
    public static final EnumProperty<DoubleBlockHalf> f_61401_ = EnumProperty.m_61587_("half", DoubleBlockHalf.class);
    public static final IntegerProperty f_61410_ = IntegerProperty.m_61631_("age", 0, 15);
    public static final IntegerProperty f_61417_ = IntegerProperty.m_61631_("layers", 1, 8);
}
