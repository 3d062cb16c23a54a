// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.pathfinder.Node (only what the mod uses).
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

public class Node {
    public final int f_77271_;
    public final int f_77272_;
    public final int f_77273_;

    public Node(int x, int y, int z) {
        this.f_77271_ = x;
        this.f_77272_ = y;
        this.f_77273_ = z;
    }

    public BlockPos m_77288_() {
        return new BlockPos(this.f_77271_, this.f_77272_, this.f_77273_);
    }

    public float m_77293_(BlockPos pos) {
        float dx = pos.m_123341_() - this.f_77271_;
        float dy = pos.m_123342_() - this.f_77272_;
        float dz = pos.m_123343_() - this.f_77273_;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Node n && n.f_77271_ == this.f_77271_ && n.f_77272_ == this.f_77272_ && n.f_77273_ == this.f_77273_;
    }

    @Override
    public int hashCode() {
        // Lacks the sign bits the game's hash adds for negative x and z.
        return (this.f_77272_ & 255) | (this.f_77271_ & 32767) << 8 | (this.f_77273_ & 32767) << 24;
    }
}
