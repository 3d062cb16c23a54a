// Stand-in for GeckoLib 3: software.bernie.geckolib3.renderers.geo.layer.AbstractLayerGeo (only what the mod uses).
package software.bernie.geckolib3.renderers.geo.layer;

import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.renderers.geo.GeoEntityRenderer;
import software.bernie.geckolib3.renderers.geo.GeoLayerRenderer;

public abstract class AbstractLayerGeo<T extends LivingEntity & IAnimatable> extends GeoLayerRenderer<T> {
    protected final Function<T, ResourceLocation> funcGetCurrentTexture;
    protected final Function<T, ResourceLocation> funcGetCurrentModel;

    public AbstractLayerGeo(GeoEntityRenderer<T> renderer, Function<T, ResourceLocation> funcGetCurrentTexture,
                            Function<T, ResourceLocation> funcGetCurrentModel) {
        super(renderer);
        this.funcGetCurrentTexture = funcGetCurrentTexture;
        this.funcGetCurrentModel = funcGetCurrentModel;
    }
}
