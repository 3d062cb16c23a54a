package selnenor.vault.client.gui.animation;

import selnenor.vault.util.Tween;

/**
 * One frame of a keyframe track: the value reached at a time, and the easing used to reach it
 * from the frame before.
 */
public class Keyframe {

    private final float time;
    private final float value;
    private final Tween easing;

    public Keyframe(float time, float value, Tween easing) {
        this.time = time;
        this.value = value;
        this.easing = easing;
    }

    public float getTime() {
        return this.time;
    }

    public float getValue() {
        return this.value;
    }

    public Tween getEasing() {
        return this.easing;
    }

}
