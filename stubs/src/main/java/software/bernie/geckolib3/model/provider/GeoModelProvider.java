// Stand-in for GeckoLib 3: software.bernie.geckolib3.model.provider.GeoModelProvider (only what the mod uses).
package software.bernie.geckolib3.model.provider;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.geo.render.built.GeoModel;
import software.bernie.geckolib3.resource.GeckoLibCache;

public abstract class GeoModelProvider<T> {
    public double seekTime;
    public double lastGameTickTime;
    public boolean shouldCrashOnMissing = false;

    /** The cached model for the location; with no geo file loaded it is a blank model. */
    public GeoModel getModel(ResourceLocation location) {
        return GeckoLibCache.getInstance().getGeoModels().computeIfAbsent(location, key -> new GeoModel());
    }

    public abstract ResourceLocation getModelLocation(T object);

    public abstract ResourceLocation getTextureLocation(T object);
}
