package selnenor.vault.util;

/**
 * Easing curves in the classic form: the value at time t of a change c from b over duration d.
 */
@FunctionalInterface
public interface Tween {

    Tween LINEAR = (t, b, c, d) -> d <= 0.0F ? b + c : c * t / d + b;

    Tween EASE_INOUT_QUADRATIC = (t, b, c, d) -> {
        if (d <= 0.0F) {
            return b + c;
        }

        float x = t / (d / 2.0F);

        if (x < 1.0F) {
            return c / 2.0F * x * x + b;
        }

        x -= 1.0F;
        return -c / 2.0F * (x * (x - 2.0F) - 1.0F) + b;
    };

    Tween EASE_OUT_CUBIC = (t, b, c, d) -> {
        if (d <= 0.0F) {
            return b + c;
        }

        float x = t / d - 1.0F;
        return c * (x * x * x + 1.0F) + b;
    };

    float tween(float t, float b, float c, float d);
}
