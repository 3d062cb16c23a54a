// Stand-in for GeckoLib 3: software.bernie.geckolib3.core.builder.Animation (only what the mod uses).
package software.bernie.geckolib3.core.builder;

public class Animation {
    public final String animationName;
    public final ILoopType loop;

    public Animation(String animationName, ILoopType loop) {
        this.animationName = animationName;
        this.loop = loop;
    }

    @Override
    public String toString() {
        return this.animationName;
    }
}
