// Stand-in for GeckoLib 3: software.bernie.geckolib3.resource.GeckoLibCache (only what the mod uses).
package software.bernie.geckolib3.resource;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.core.molang.MolangParser;
import software.bernie.geckolib3.geo.render.built.GeoModel;

public final class GeckoLibCache {
    private static final GeckoLibCache INSTANCE = new GeckoLibCache();

    public final MolangParser parser = new MolangParser();
    /**
     * Nothing loads geo files into this map, unlike GeckoLib's resource reload.
     */
    private final Map<ResourceLocation, GeoModel> geoModels = new HashMap<>();

    private GeckoLibCache() {
    }

    public static GeckoLibCache getInstance() {
        return INSTANCE;
    }

    public Map<ResourceLocation, GeoModel> getGeoModels() {
        return this.geoModels;
    }
}
