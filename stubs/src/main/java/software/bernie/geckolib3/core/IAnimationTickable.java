// Stand-in for GeckoLib 3: software.bernie.geckolib3.core.IAnimationTickable (only what the mod uses).
package software.bernie.geckolib3.core;

public interface IAnimationTickable {
    int tickTimer();
}
