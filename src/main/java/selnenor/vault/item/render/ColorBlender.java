package selnenor.vault.item.render;

import java.util.ArrayList;
import java.util.List;

/**
 * A looping colour animation: each added stop holds for its duration while blending into the next
 * stop, and the last one blends back into the first. Time is scaled by the speed given.
 */
public class ColorBlender {
    private final float speed;
    private final List<Integer> colors = new ArrayList<>();
    private final List<Float> durations = new ArrayList<>();
    private float total;

    public ColorBlender(float speed) {
        this.speed = speed;
    }

    public ColorBlender add(int color, float duration) {
        this.colors.add(color);
        this.durations.add(Math.max(duration, 0.0F));
        this.total += Math.max(duration, 0.0F);
        return this;
    }

    public int getColor(float time) {
        if (this.colors.isEmpty()) {
            return 0xFFFFFF;
        }
        if (this.total <= 0.0F) {
            return this.colors.get(this.colors.size() - 1);
        }

        float t = (time * this.speed) % this.total;
        if (t < 0.0F) {
            t += this.total;
        }

        for (int i = 0; i < this.colors.size(); i++) {
            float duration = this.durations.get(i);
            if (duration <= 0.0F) {
                continue;
            }
            if (t < duration) {
                int next = this.colors.get((i + 1) % this.colors.size());
                return blend(this.colors.get(i), next, t / duration);
            }
            t -= duration;
        }

        return this.colors.get(0);
    }

    private static int blend(int from, int to, float ratio) {
        int result = 0;
        // Each of the four 8-bit channels (alpha, red, green, blue) is blended on its own.
        for (int shift = 0; shift < 32; shift += 8) {
            int a = (from >>> shift) & 0xFF;
            int b = (to >>> shift) & 0xFF;
            int c = Math.round(a + (b - a) * ratio) & 0xFF;
            result |= c << shift;
        }
        return result;
    }
}
