// Stand-in for GeckoLib 3: software.bernie.geckolib3.geo.render.built.GeoBone (only what the mod uses).
package software.bernie.geckolib3.geo.render.built;

import software.bernie.geckolib3.core.processor.IBone;

public class GeoBone implements IBone {
    private final String name;
    private float rotationX;
    private float rotationY;
    private float rotationZ;
    private boolean hidden;

    public GeoBone(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public float getRotationX() {
        return this.rotationX;
    }

    @Override
    public float getRotationY() {
        return this.rotationY;
    }

    @Override
    public float getRotationZ() {
        return this.rotationZ;
    }

    @Override
    public void setRotationX(float value) {
        this.rotationX = value;
    }

    @Override
    public void setRotationY(float value) {
        this.rotationY = value;
    }

    @Override
    public void setRotationZ(float value) {
        this.rotationZ = value;
    }

    /**
     * The flag is written but never read here, while GeckoLib's bone has isHidden and a hidden
     * bone is not drawn.
     */
    @Override
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
