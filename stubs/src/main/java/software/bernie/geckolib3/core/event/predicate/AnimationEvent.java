// Stand-in for GeckoLib 3: software.bernie.geckolib3.core.event.predicate.AnimationEvent (only what the mod uses).
package software.bernie.geckolib3.core.event.predicate;

import java.util.ArrayList;
import java.util.List;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.controller.AnimationController;

public class AnimationEvent<T extends IAnimatable> {
    private final T animatable;
    private final float limbSwingAmount;
    private final boolean isMoving;
    private final List<Object> extraData;
    public double animationTick;
    private AnimationController controller;

    /**
     * Here limbSwing and partialTick are dropped, while GeckoLib keeps both and returns them from
     * getLimbSwing and getPartialTick.
     */
    public AnimationEvent(T animatable, float limbSwing, float limbSwingAmount, float partialTick, boolean isMoving, List<Object> extraData) {
        this.animatable = animatable;
        this.limbSwingAmount = limbSwingAmount;
        this.isMoving = isMoving;
        this.extraData = extraData;
    }

    public T getAnimatable() {
        return this.animatable;
    }

    public float getLimbSwingAmount() {
        return this.limbSwingAmount;
    }

    public boolean isMoving() {
        return this.isMoving;
    }

    public AnimationController getController() {
        return this.controller;
    }

    public void setController(AnimationController controller) {
        this.controller = controller;
    }

    public <D> List<D> getExtraDataOfType(Class<D> type) {
        List<D> result = new ArrayList<>();
        for (Object data : this.extraData) {
            if (type.isInstance(data)) {
                result.add(type.cast(data));
            }
        }
        return result;
    }
}
