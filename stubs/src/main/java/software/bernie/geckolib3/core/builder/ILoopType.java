// Stand-in for GeckoLib 3: software.bernie.geckolib3.core.builder.ILoopType (only what the mod uses).
package software.bernie.geckolib3.core.builder;

public interface ILoopType {
    enum EDefaultLoopTypes implements ILoopType {
        LOOP,
        PLAY_ONCE,
        HOLD_ON_LAST_FRAME
    }
}
