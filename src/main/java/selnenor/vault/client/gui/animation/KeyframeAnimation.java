/*
 * Holds one track of timed keyframes kept sorted by time, and evaluates it by finding the pair of
 * frames around a time and handing that span to the earlier frame's easing.
 */
package selnenor.vault.client.gui.animation;

import selnenor.vault.util.Tween;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class KeyframeAnimation {

    private final List<Keyframe> keyframes = new ArrayList<>();
    /**
     * The latest frame time, not the span from the first frame to the last.
     */
    private float duration = 0;

    public KeyframeAnimation addFrame(float time, float value, Tween easing) {
        this.keyframes.add(new Keyframe(time, value, easing));
        this.duration = Math.max(this.duration, time);
        // Re-sorting after each add keeps the frames in time order for evaluate's segment scan,
        // whatever order callers add them in.
        this.keyframes.sort(Comparator.comparing(Keyframe::getTime));
        return this;
    }

    public float getDuration() {
        return duration;
    }

    public float evaluate(float t) {
        return evaluate(t, false);
    }

    public float evaluate(float t, boolean inverted) {
        if (keyframes.isEmpty())
            return 0;

        // Too early for animation? Snap to first frame.
        if (t <= keyframes.get(0).getTime()) {
            // when inverted, start at the end
            return inverted ? keyframes.get(keyframes.size() - 1).getValue() : keyframes.get(0).getValue();
        }

        // when inverted, walk the timeline backwards by mirroring t across the frame range
        float time = inverted ? keyframes.get(0).getTime() + keyframes.get(keyframes.size() - 1).getTime() - t : t;
        // Example: frames (0, 0) and (10, 100) at t 3 inverted give time 7, progress 3, base 100,
        // change -100 and span 10.
        for (int i = 0; i < keyframes.size() - 1; i++) {
            Keyframe start = keyframes.get(i);
            Keyframe end = keyframes.get(i + 1);

            if (time >= start.getTime() && time <= end.getTime()) {
                float progress = inverted ? end.getTime() - time : time - start.getTime();
                float delta    = inverted ? start.getValue() - end.getValue() : end.getValue() - start.getValue();
                float d        = end.getTime() - start.getTime();
                float baseValue = inverted ? end.getValue() : start.getValue();

                return start.getEasing().tween(progress, baseValue, delta, d);
            }
        }

        // default to last value
        return inverted ? keyframes.get(0).getValue() : keyframes.get(keyframes.size() - 1).getValue();
    }
}
