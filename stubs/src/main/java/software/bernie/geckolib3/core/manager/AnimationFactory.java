// Stand-in for GeckoLib 3: software.bernie.geckolib3.core.manager.AnimationFactory (only what the mod uses).
package software.bernie.geckolib3.core.manager;

import java.util.HashMap;
import java.util.Map;

import software.bernie.geckolib3.core.IAnimatable;

/** Holds one AnimationData per instance id; a new one gets the animatable's controllers registered. */
public class AnimationFactory {
    private final IAnimatable animatable;
    private final Map<Integer, AnimationData> animationDataMap = new HashMap<>();

    public AnimationFactory(IAnimatable animatable) {
        this.animatable = animatable;
    }

    public AnimationData getOrCreateAnimationData(Integer uniqueID) {
        AnimationData data = this.animationDataMap.get(uniqueID);
        if (data == null) {
            data = new AnimationData();
            this.animatable.registerControllers(data);
            this.animationDataMap.put(uniqueID, data);
        }
        return data;
    }
}
