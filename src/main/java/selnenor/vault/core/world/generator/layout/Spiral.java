package selnenor.vault.core.world.generator.layout;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;

/**
 * Numbers grid points along a square spiral: 0 at the origin, 1 one step in the starting
 * direction, then legs of 1, 1, 2, 2, 3, 3, ... steps, turning by the rotation after each leg.
 */
final class Spiral {

    private static final int MAX_STEPS = 1 << 20;

    private Spiral() {
    }

    /**
     * The spiral index of the grid point, or Integer.MAX_VALUE when it lies beyond any spiral kept
     * track of.
     */
    static int indexOf(int x, int z, Direction start, Rotation turn) {
        if (x == 0 && z == 0) {
            return 0;
        }

        int ring = Math.max(Math.abs(x), Math.abs(z));

        if ((long) (2 * ring + 1) * (2 * ring + 1) > MAX_STEPS) {
            return Integer.MAX_VALUE;
        }

        Direction direction = start.m_122434_() == Direction.Axis.Y ? Direction.NORTH : start;
        int px = 0, pz = 0, index = 0;

        for (int leg = 1; ; leg++) {
            for (int repeat = 0; repeat < 2; repeat++) {
                for (int step = 0; step < leg; step++) {
                    px += direction.m_122429_();
                    pz += direction.m_122431_();
                    index++;

                    if (px == x && pz == z) {
                        return index;
                    }

                    if (index > MAX_STEPS) {
                        return Integer.MAX_VALUE;
                    }
                }

                direction = turn.m_55954_(direction);
            }
        }
    }
}
