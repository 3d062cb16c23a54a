/*
 * Builds a linear timeline with the frames (0, 0), (10, 10) and (20, 30), and checks that
 * evaluating it backwards at t equals evaluating it forwards at 20 - t, within 1e-4, for each
 * whole t from 1 to 19.
 */
package selnenor.vault.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import selnenor.vault.client.gui.animation.KeyframeAnimation;
import selnenor.vault.util.Tween;

class KeyframeAnimationReverseTest {

    @Test
    void backwardsPlaybackRunsTheTimelineInReverse() {
        KeyframeAnimation animation = new KeyframeAnimation()
                .addFrame(0, 0, Tween.LINEAR)
                .addFrame(10, 10, Tween.LINEAR)
                .addFrame(20, 30, Tween.LINEAR);

        // For example, t = 5 backwards must equal 15 forwards; the ends 0 and 20 are not checked.
        for (float t = 1; t < 20; t += 1) {
            assertEquals(animation.evaluate(20 - t), animation.evaluate(t, true), 1e-4, "t=" + t);
        }
    }
}
