// Stand-in for GeckoLib 3: software.bernie.geckolib3.core.processor.AnimationProcessor (runs the controllers' predicates; moves no bones).
package software.bernie.geckolib3.core.processor;

import java.util.ArrayList;
import java.util.List;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.controller.AnimationController;
import software.bernie.geckolib3.core.event.predicate.AnimationEvent;
import software.bernie.geckolib3.core.molang.MolangParser;

public class AnimationProcessor<T extends IAnimatable> {
    private final List<IBone> modelRendererList = new ArrayList<>();

    /** Molang variables are not evaluated here, so there is nothing to set up. */
    public void preAnimationSetup(IAnimatable animatable, double seekTime) {
    }

    /** Lets every controller of the instance choose its animation for this tick. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tickAnimation(IAnimatable entity, Integer uniqueID, double seekTime, AnimationEvent event, MolangParser parser, boolean crashWhenCantFindBone) {
        event.animationTick = seekTime;
        for (AnimationController controller : entity.getFactory().getOrCreateAnimationData(uniqueID).getAnimationControllers().values()) {
            controller.process(event);
        }
    }

    public List<IBone> getModelRendererList() {
        return this.modelRendererList;
    }

    public IBone getBone(String boneName) {
        for (IBone bone : this.modelRendererList) {
            if (bone.getName().equals(boneName)) {
                return bone;
            }
        }
        return null;
    }
}
