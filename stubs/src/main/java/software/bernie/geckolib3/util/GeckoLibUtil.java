// Stand-in for GeckoLib 3: software.bernie.geckolib3.util.GeckoLibUtil (only what the mod uses).
package software.bernie.geckolib3.util;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.manager.AnimationFactory;

public final class GeckoLibUtil {
    private GeckoLibUtil() {
    }

    public static AnimationFactory createFactory(IAnimatable animatable) {
        return new AnimationFactory(animatable);
    }
}
