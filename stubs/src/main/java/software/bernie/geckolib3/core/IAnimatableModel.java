// Stand-in for GeckoLib 3: software.bernie.geckolib3.core.IAnimatableModel (only what the mod uses).
package software.bernie.geckolib3.core;

public interface IAnimatableModel<E> {
}
