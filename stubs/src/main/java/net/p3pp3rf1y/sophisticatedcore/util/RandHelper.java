// Stand-in for Sophisticated Core: net.p3pp3rf1y.sophisticatedcore.util.RandHelper (only what the mod uses).
package net.p3pp3rf1y.sophisticatedcore.util;

import java.util.Random;

public final class RandHelper {
    private RandHelper() {
    }

    /** A uniformly spread value in [-1, 1). */
    public static float getRandomMinusOneToOne(Random random) {
        return random.nextFloat() * 2.0F - 1.0F;
    }
}
