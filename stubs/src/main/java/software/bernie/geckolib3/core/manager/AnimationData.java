// Stand-in for GeckoLib 3: software.bernie.geckolib3.core.manager.AnimationData (only what the mod uses).
package software.bernie.geckolib3.core.manager;

import java.util.LinkedHashMap;
import java.util.Map;

import software.bernie.geckolib3.core.controller.AnimationController;

/** The animation controllers of one animatable instance, by name. */
public class AnimationData {
    /** Ticks counted for this instance's animations. */
    public double tick;
    private final Map<String, AnimationController> animationControllers = new LinkedHashMap<>();

    public AnimationController addAnimationController(AnimationController controller) {
        return this.animationControllers.put(controller.getName(), controller);
    }

    public Map<String, AnimationController> getAnimationControllers() {
        return this.animationControllers;
    }
}
