// Stand-in for GeckoLib 3: software.bernie.geckolib3.util.AnimationUtils (only what the mod uses).
package software.bernie.geckolib3.util;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib3.model.provider.GeoModelProvider;
import software.bernie.geckolib3.renderers.geo.IGeoRenderer;

public final class AnimationUtils {
    private AnimationUtils() {
    }

    /** The geo model of the renderer registered for the entity's type, or null when that renderer is no geo renderer. */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> GeoModelProvider<T> getGeoModelForEntity(T entity) {
        EntityRenderer<?> renderer = Minecraft.m_91087_().m_91290_().m_114382_(entity);
        return renderer instanceof IGeoRenderer<?> geoRenderer ? geoRenderer.getGeoModelProvider() : null;
    }
}
