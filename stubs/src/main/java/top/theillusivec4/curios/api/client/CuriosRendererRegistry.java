// Stand-in for the Curios API: top.theillusivec4.curios.api.client.CuriosRendererRegistry (only what the mod uses).
package top.theillusivec4.curios.api.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;

/** The curio renderer registered for each item. */
public final class CuriosRendererRegistry {
    private static final Map<Item, Supplier<ICurioRenderer>> RENDERERS = new ConcurrentHashMap<>();

    private CuriosRendererRegistry() {
    }

    public static void register(Item item, Supplier<ICurioRenderer> renderer) {
        RENDERERS.put(item, renderer);
    }
}
