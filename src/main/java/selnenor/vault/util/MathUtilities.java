package selnenor.vault.util;

import java.util.Random;
import java.util.function.IntToDoubleFunction;

import net.minecraft.world.phys.Vec2;

public class MathUtilities {

    private static final Random RANDOM = new Random();

    /**
     * The share a rating leaves: k / (value + k), 1 at no rating and falling as the rating grows,
     * less each step.
     */
    public static double diminishingShare(double value, double k) {
        if (value <= 0.0 || k <= 0.0) {
            return value > 0.0 ? 0.0 : 1.0;
        }

        return k / (value + k);
    }

    public static float length(Vec2 vector) {
        return (float) Math.sqrt(vector.f_82470_ * vector.f_82470_ + vector.f_82471_ * vector.f_82471_);
    }

    public static float randomFloat(float min, float max) {
        return min + RANDOM.nextFloat() * (max - min);
    }

    /**
     * A number from min to max (both included), each picked with the weight the function gives it.
     */
    public static int getWeightedRandom(int min, int max, IntToDoubleFunction weight) {
        double total = 0.0;

        for (int i = min; i <= max; i++) {
            total += Math.max(0.0, weight.applyAsDouble(i));
        }

        if (total <= 0.0) {
            return min;
        }

        double roll = RANDOM.nextDouble() * total;

        for (int i = min; i <= max; i++) {
            roll -= Math.max(0.0, weight.applyAsDouble(i));

            if (roll < 0.0) {
                return i;
            }
        }

        return max;
    }
}
