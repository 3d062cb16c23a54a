// Stand-in for GeckoLib 3: software.bernie.geckolib3.core.controller.AnimationController (keeps the animation state; plays nothing).
package software.bernie.geckolib3.core.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.IAnimatableModel;
import software.bernie.geckolib3.core.PlayState;
import software.bernie.geckolib3.core.builder.Animation;
import software.bernie.geckolib3.core.builder.AnimationBuilder;
import software.bernie.geckolib3.core.event.predicate.AnimationEvent;

public class AnimationController<T extends IAnimatable> {
    private static final List<ModelFetcher<?>> MODEL_FETCHERS = new ArrayList<>();

    private final String name;
    private final IAnimationPredicate<T> predicate;
    private AnimationBuilder currentAnimationBuilder;
    private Animation currentAnimation;
    private boolean needsReload;
    private double animationSpeed = 1.0D;
    /** Ticks over which a new animation blends in. */
    public double transitionLengthTicks;

    /**
     * The animatable argument is ignored here, while GeckoLib keeps it on the controller.
     */
    public AnimationController(T animatable, String name, float transitionLengthTicks, IAnimationPredicate<T> predicate) {
        this.name = name;
        this.predicate = predicate;
        this.transitionLengthTicks = transitionLengthTicks;
    }

    public static void addModelFetcher(ModelFetcher<?> fetcher) {
        MODEL_FETCHERS.add(fetcher);
    }

    public String getName() {
        return this.name;
    }

    /**
     * Starts the builder's first animation when the builder lists other animations than the
     * current one, or when a reload was asked for.
     */
    public void setAnimation(AnimationBuilder builder) {
        if (builder == null || builder.getAnimations().isEmpty()) {
            this.currentAnimationBuilder = null;
            this.currentAnimation = null;
            return;
        }
        if (this.needsReload || this.currentAnimationBuilder == null || !sameAnimations(builder, this.currentAnimationBuilder)) {
            this.currentAnimationBuilder = builder;
            // Only the builder's first animation becomes current: GeckoLib plays the listed
            // animations in turn, but this stub never moves on to the next one.
            this.currentAnimation = builder.getAnimations().get(0);
            this.needsReload = false;
        }
    }

    private static boolean sameAnimations(AnimationBuilder a, AnimationBuilder b) {
        if (a.getAnimations().size() != b.getAnimations().size()) {
            return false;
        }
        for (int i = 0; i < a.getAnimations().size(); i++) {
            Animation x = a.getAnimations().get(i);
            Animation y = b.getAnimations().get(i);
            if (!x.animationName.equals(y.animationName) || x.loop != y.loop) {
                return false;
            }
        }
        return true;
    }

    public void markNeedsReload() {
        this.needsReload = true;
    }

    /**
     * The speed is stored but scales nothing here, while GeckoLib multiplies the animation tick by
     * it.
     */
    public void setAnimationSpeed(double animationSpeed) {
        this.animationSpeed = animationSpeed;
    }

    public Animation getCurrentAnimation() {
        return this.currentAnimation;
    }

    /** Asks the predicate what to play; a STOP clears the current animation. */
    public void process(AnimationEvent<T> event) {
        event.setController(this);
        if (this.predicate.test(event) == PlayState.STOP) {
            this.currentAnimationBuilder = null;
            this.currentAnimation = null;
        }
    }

    @FunctionalInterface
    public interface IAnimationPredicate<P extends IAnimatable> {
        PlayState test(AnimationEvent<P> event);
    }

    @FunctionalInterface
    public interface ModelFetcher<T> extends Function<IAnimatable, IAnimatableModel<T>> {
    }
}
