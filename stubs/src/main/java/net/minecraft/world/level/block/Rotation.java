// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.Rotation (only what the mod uses).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

import java.util.Random;

public enum Rotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90;

    public Rotation m_55952_(Rotation other) {
        return values()[(this.ordinal() + other.ordinal()) % 4];
    }

    public Direction m_55954_(Direction direction) {
        if (direction.m_122434_() == Direction.Axis.Y) {
            return direction;
        }
        switch (this) {
            case CLOCKWISE_90:
                return direction.m_122427_();
            case CLOCKWISE_180:
                return direction.m_122424_();
            case COUNTERCLOCKWISE_90:
                return direction.m_122428_();
            default:
                return direction;
        }
    }

    public int m_55949_(int value, int count) {
        switch (this) {
            case CLOCKWISE_90:
                return (value + count / 4) % count;
            case CLOCKWISE_180:
                return (value + count / 2) % count;
            case COUNTERCLOCKWISE_90:
                return (value + count * 3 / 4) % count;
            default:
                return value;
        }
    }

    public static Rotation m_55956_(Random random) {
        return values()[random.nextInt(values().length)];
    }
}
