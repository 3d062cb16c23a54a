// Stand-in for GeckoLib 3: software.bernie.geckolib3.model.provider.data.EntityModelData (only what the mod uses).
package software.bernie.geckolib3.model.provider.data;

public class EntityModelData {
    public float headPitch;
    public float netHeadYaw;
}
