// Stand-in for GeckoLib 3: software.bernie.geckolib3.core.processor.IBone (only what the mod uses).
package software.bernie.geckolib3.core.processor;

public interface IBone {
    float getRotationX();

    float getRotationY();

    float getRotationZ();

    void setRotationX(float value);

    void setRotationY(float value);

    void setRotationZ(float value);

    void setHidden(boolean hidden);

    String getName();
}
