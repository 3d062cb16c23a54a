package selnenor.vault.util;

import net.minecraft.world.phys.Vec2;

public class VectorHelper {

    /**
     * Rotates the vector counter-clockwise by the given angle in degrees.
     */
    public static Vec2 rotateDegrees(Vec2 vector, float degrees) {
        double radians = Math.toRadians(degrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        return new Vec2((float) (vector.f_82470_ * cos - vector.f_82471_ * sin), (float) (vector.f_82470_ * sin + vector.f_82471_ * cos));
    }
}
