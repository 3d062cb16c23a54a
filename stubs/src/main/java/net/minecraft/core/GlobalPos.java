// Stand-in for Minecraft 1.18.2: net.minecraft.core.GlobalPos (only what the mod uses).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import java.util.Objects;

public final class GlobalPos {
    private final ResourceKey<Level> dimension;
    private final BlockPos pos;

    private GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
        this.dimension = dimension;
        this.pos = pos;
    }

    /** of */
    public static GlobalPos m_122643_(ResourceKey<Level> dimension, BlockPos pos) {
        return new GlobalPos(dimension, pos);
    }

    /** dimension */
    public ResourceKey<Level> m_122640_() {
        return this.dimension;
    }

    /** pos */
    public BlockPos m_122646_() {
        return this.pos;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof GlobalPos other && Objects.equals(this.dimension, other.dimension) && Objects.equals(this.pos, other.pos);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.dimension, this.pos);
    }

    @Override
    public String toString() {
        return this.dimension + " " + this.pos;
    }
}
