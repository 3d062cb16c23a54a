// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.Mirror (only what the mod uses).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE,
    LEFT_RIGHT,
    FRONT_BACK;

    public int m_54843_(int value, int count) {
        int half = count / 2;
        int turned = value > half ? value - count : value;
        switch (this) {
            case FRONT_BACK:
                return (count - turned) % count;
            case LEFT_RIGHT:
                return (half - turned + count) % count;
            default:
                return value;
        }
    }

    public Rotation m_54846_(Direction direction) {
        Direction.Axis axis = direction.m_122434_();
        return (this != LEFT_RIGHT || axis != Direction.Axis.Z) && (this != FRONT_BACK || axis != Direction.Axis.X) ? Rotation.NONE : Rotation.CLOCKWISE_180;
    }

    public Direction m_54848_(Direction direction) {
        if (this == FRONT_BACK && direction.m_122434_() == Direction.Axis.X) {
            return direction.m_122424_();
        }
        if (this == LEFT_RIGHT && direction.m_122434_() == Direction.Axis.Z) {
            return direction.m_122424_();
        }
        return direction;
    }
}
