// Stand-in for GeckoLib 3: software.bernie.geckolib3.model.AnimatedGeoModel (only what the mod uses).
package software.bernie.geckolib3.model;

import java.util.Collections;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.IAnimatableModel;
import software.bernie.geckolib3.core.event.predicate.AnimationEvent;
import software.bernie.geckolib3.core.processor.AnimationProcessor;
import software.bernie.geckolib3.model.provider.GeoModelProvider;
import software.bernie.geckolib3.resource.GeckoLibCache;

public abstract class AnimatedGeoModel<T extends IAnimatable> extends GeoModelProvider<T> implements IAnimatableModel<T> {
    private final AnimationProcessor<T> animationProcessor = new AnimationProcessor<>();

    public abstract ResourceLocation getAnimationFileLocation(T animatable);

    public AnimationProcessor<T> getAnimationProcessor() {
        return this.animationProcessor;
    }

    public void setLivingAnimations(T animatable, Integer instanceId, AnimationEvent animationEvent) {
        this.setCustomAnimations(animatable, instanceId, animationEvent);
    }

    /** Lets the controllers pick their animations at the current seek time. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setCustomAnimations(T animatable, int instanceId, AnimationEvent animationEvent) {
        AnimationEvent event = animationEvent != null ? animationEvent : new AnimationEvent(animatable, 0.0F, 0.0F, 0.0F, false, Collections.emptyList());
        // Here seekTime is never advanced, while GeckoLib first adds the game ticks passed since
        // lastGameTickTime unless the game is paused.
        event.animationTick = this.seekTime;
        this.animationProcessor.preAnimationSetup(animatable, this.seekTime);
        if (!this.animationProcessor.getModelRendererList().isEmpty()) {
            this.animationProcessor.tickAnimation(animatable, instanceId, this.seekTime, event, GeckoLibCache.getInstance().parser, this.shouldCrashOnMissing);
        }
    }
}
