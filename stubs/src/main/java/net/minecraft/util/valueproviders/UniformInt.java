// Stand-in for Minecraft 1.18.2: net.minecraft.util.valueproviders.UniformInt (only what the mod uses).
package net.minecraft.util.valueproviders;

import java.util.Random;

/**
 * Unlike Minecraft's UniformInt, this stub doesn't extend IntProvider and has no codec or min and
 * max getters.
 */
public class UniformInt {
    private final int minInclusive;
    private final int maxInclusive;

    private UniformInt(int minInclusive, int maxInclusive) {
        this.minInclusive = minInclusive;
        this.maxInclusive = maxInclusive;
    }

    /** of */
    public static UniformInt m_146622_(int minInclusive, int maxInclusive) {
        if (maxInclusive < minInclusive) {
            throw new IllegalArgumentException("Max must be at least min, min_inclusive: " + minInclusive + ", max_inclusive: " + maxInclusive);
        }
        return new UniformInt(minInclusive, maxInclusive);
    }

    /** sample */
    public int m_142270_(Random random) {
        return this.minInclusive + random.nextInt(this.maxInclusive - this.minInclusive + 1);
    }

    @Override
    public String toString() {
        return "[" + this.minInclusive + "-" + this.maxInclusive + "]";
    }
}
