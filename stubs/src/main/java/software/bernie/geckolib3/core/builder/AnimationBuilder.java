// Stand-in for GeckoLib 3: software.bernie.geckolib3.core.builder.AnimationBuilder (only what the mod uses).
package software.bernie.geckolib3.core.builder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An ordered queue of named animations, each with its loop type. */
public class AnimationBuilder {
    private final List<Animation> animations = new ArrayList<>();

    public AnimationBuilder addAnimation(String animationName, ILoopType loopType) {
        this.animations.add(new Animation(animationName, loopType));
        return this;
    }

    public List<Animation> getAnimations() {
        return Collections.unmodifiableList(this.animations);
    }
}
