/*
 * Gives GeckoLib a pet's model, texture and animation files, each taken from the render data
 * PetHelper returns for that entity. Unfrozen pets animate normally. A frozen pet is posed by
 * ticking its animations at time zero, and then the model's own timing fields are restored.
 */
package selnenor.vault.entity.model;

import selnenor.vault.entity.entity.PetEntity;
import selnenor.vault.entity.entity.pet.PetHelper;

import java.util.Collections;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.core.event.predicate.AnimationEvent;
import software.bernie.geckolib3.model.AnimatedGeoModel;
import software.bernie.geckolib3.resource.GeckoLibCache;

public class PetModel extends AnimatedGeoModel<PetEntity> {

    @Override
    public ResourceLocation getModelLocation(PetEntity object) {
        return this.getRenderData(object).modelLocation();
    }

    @Override
    public ResourceLocation getTextureLocation(PetEntity object) {
        return this.getRenderData(object).textureLocation();
    }

    @Override
    public ResourceLocation getAnimationFileLocation(PetEntity animatable) {
        return this.getRenderData(animatable).animationLocation();
    }

    @Override
    public void setCustomAnimations(PetEntity animatable, int instanceId, AnimationEvent animationEvent) {
        if(!animatable.isDisplayFrozen()) {
            super.setCustomAnimations(animatable, instanceId, animationEvent);
            return;
        }

        // Frozen display: tick the animations at time zero, then restore the saved timing state.
        double savedSeekTime = this.seekTime;
        double savedLastGameTickTime = this.lastGameTickTime;

        this.seekTime = 0.0D;
        this.lastGameTickTime = this.seekTime;
        // A null event is replaced by an empty one so that tickAnimation always receives a
        // predicate, with its tick set to zero.
        AnimationEvent<?> predicate = (animationEvent == null) ? new AnimationEvent(animatable, 0.0F, 0.0F, 0.0F, false, Collections.emptyList()) : animationEvent;
        predicate.animationTick = this.seekTime;
        this.getAnimationProcessor().preAnimationSetup(animatable, this.seekTime);
        // Ticking runs only when the processor holds model bones; with an empty list there is
        // nothing to pose.
        if (!this.getAnimationProcessor().getModelRendererList().isEmpty()) {
            this.getAnimationProcessor().tickAnimation(animatable, instanceId, this.seekTime, predicate, GeckoLibCache.getInstance().parser, this.shouldCrashOnMissing);
        }

        // The timing fields belong to the model, not the pet, so without this a later render
        // through this model would start from zero.
        this.seekTime = savedSeekTime;
        this.lastGameTickTime = savedLastGameTickTime;
    }

    private PetHelper.PetRenderData getRenderData(PetEntity entity) {
        return PetHelper.getRenderData(entity);
    }
}
